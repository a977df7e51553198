/*
 * Returns the maxRangeBonusDiv attribute property of a TacticalMode, callable like a function
 * through the invoke operator.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.TacticalMode

private object TacticalModeEffectSourcesOptimalRangeBonusProperty {

    @Composable
    operator fun invoke(mode: TacticalMode): AttributeProperty<Double> =
        mode.maxRangeBonusDiv
}
