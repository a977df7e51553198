/*
 * Given an Environment, the composable invoke operator returns its energyTransferAmountMultiplier
 * property, which holds a Double attribute value.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Environment

internal object EnvironmentEffectSourcesCapTransferredMultiplierProperty {
    @Composable
    operator fun invoke(environment: Environment): AttributeProperty<Double> = environment.energyTransferAmountMultiplier
}
