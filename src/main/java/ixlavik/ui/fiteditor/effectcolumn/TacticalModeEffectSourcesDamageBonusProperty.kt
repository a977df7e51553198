/*
 * Returns the damageBonusDiv attribute property of a TacticalMode; the invoke operator lets
 * callers call the object like a function.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.TacticalMode

private object TacticalModeEffectSourcesDamageBonusProperty {

    @Composable
    operator fun invoke(mode: TacticalMode): AttributeProperty<Double> =
        mode.damageBonusDiv
}
