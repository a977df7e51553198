/*
 * Composable invoke on this object picks the bombEffectivenessMultiplier Double attribute property
 * out of an Environment and returns it.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Environment

internal object EnvironmentEffectSourcesBombEffectivenessMultiplierProperty {
    @Composable
    operator fun invoke(environment: Environment): AttributeProperty<Double> = environment.bombEffectivenessMultiplier
}
