/*
 * Maps a passed Environment to its armorHitpointsMultiplier property, exposing that Double
 * attribute through a composable invoke operator.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Environment

internal object EnvironmentEffectSourcesArmorHpMultiplierProperty {
    @Composable
    operator fun invoke(environment: Environment): AttributeProperty<Double> = environment.armorHitpointsMultiplier
}
