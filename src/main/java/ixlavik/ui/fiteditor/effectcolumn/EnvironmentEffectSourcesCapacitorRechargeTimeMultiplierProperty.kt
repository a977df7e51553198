/*
 * Returns the Environment's rechargeRateMultiplier Double attribute property when this object is
 * called from composable code, adding no logic.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Environment

internal object EnvironmentEffectSourcesCapacitorRechargeTimeMultiplierProperty {
    @Composable
    operator fun invoke(environment: Environment): AttributeProperty<Double> = environment.rechargeRateMultiplier
}
