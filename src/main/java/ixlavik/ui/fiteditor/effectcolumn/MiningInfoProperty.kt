/*
 * Composable accessor returning the drone group's mining info, or null; MiningResidueProperty
 * reads the same value.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import eve.data.MiningInfo
import ixlavik.fitting.DroneGroup
import ixlavik.fitting.Fit

object MiningInfoProperty {
    @Composable
    operator fun invoke(fit: Fit, droneGroup: DroneGroup): MiningInfo? {
        return droneGroup.miningInfo
    }
}
