/*
 * Returns the trackingBonusDiv attribute property of a TacticalMode unchanged; invoke lets callers
 * call the object like a function.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.TacticalMode

private object TacticalModeEffectSourcesSMALL_PROJECTILE_TURRET_TRACKING_BONUS_PROPERTY {

    @Composable
    operator fun invoke(mode: TacticalMode): AttributeProperty<Double> =
        mode.trackingBonusDiv
}
