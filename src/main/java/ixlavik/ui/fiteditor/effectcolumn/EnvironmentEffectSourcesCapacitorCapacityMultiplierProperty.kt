/*
 * Reads capacitorCapacityMultiplier from the supplied Environment inside a composable invoke
 * operator and returns that Double attribute property directly.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Environment

internal object EnvironmentEffectSourcesCapacitorCapacityMultiplierProperty {
    @Composable
    operator fun invoke(environment: Environment): AttributeProperty<Double> = environment.capacitorCapacityMultiplier
}
