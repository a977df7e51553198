/*
 * Returns the ship's remote repair effectiveness property for the given fit, as a composable
 * lookup that takes no filter and never returns null.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

internal object RemoteRepairEffectivenessOnSelfSource {

    @Composable
    operator fun invoke(fit: Fit): AttributeProperty<*> {
        return fit.ship.remoteRepairEffectiveness
    }

}
