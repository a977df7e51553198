/*
 * Composable accessor handing back the drone group's whole MiningInfo, or null, identical to
 * MiningInfoProperty's result.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import eve.data.MiningInfo
import ixlavik.fitting.DroneGroup
import ixlavik.fitting.Fit

object MiningResidueProperty {
    @Composable
    operator fun invoke(fit: Fit, droneGroup: DroneGroup): MiningInfo? {
        return droneGroup.miningInfo
    }
}
