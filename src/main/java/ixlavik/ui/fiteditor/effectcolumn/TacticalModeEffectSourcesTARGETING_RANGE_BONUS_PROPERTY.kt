/*
 * Returns the targetingRangeBonusDiv attribute property of a TacticalMode, callable as a function
 * through invoke.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.TacticalMode

/**
 * Silences the naming warning for this upper-case, underscored object name.
 */
@Suppress("ClassName")
private object TacticalModeEffectSourcesTARGETING_RANGE_BONUS_PROPERTY {

    @Composable
    operator fun invoke(mode: TacticalMode): AttributeProperty<Double> =
        mode.targetingRangeBonusDiv
}
