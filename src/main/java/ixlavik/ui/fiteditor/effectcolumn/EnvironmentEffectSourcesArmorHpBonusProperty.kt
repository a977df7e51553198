/*
 * Invoked from composable code, the object returns the armorHitpointsBonus Double attribute
 * property of the Environment it is passed.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Environment

internal object EnvironmentEffectSourcesArmorHpBonusProperty {
    @Composable
    operator fun invoke(environment: Environment): AttributeProperty<Double> = environment.armorHitpointsBonus
}
