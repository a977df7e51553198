/*
 * The composable invoke operator returns the supplied Environment's capRechargeBonus property, a
 * Double attribute, without computing anything else.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Environment

internal object EnvironmentEffectSourcesCapacitorRechargeTimeBonusProperty {
    @Composable
    operator fun invoke(environment: Environment): AttributeProperty<Double> = environment.capRechargeBonus
}
