/*
 * The composable invoke operator returns armorRepairerDurationBonus from the passed Environment,
 * giving callers that Double attribute property directly.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Environment

internal object EnvironmentEffectSourcesLocalArmorRepairerDurationBonusProperty {
    @Composable
    operator fun invoke(environment: Environment): AttributeProperty<Double> = environment.armorRepairerDurationBonus
}
