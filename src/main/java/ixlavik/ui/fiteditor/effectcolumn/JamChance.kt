package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.DroneGroup
import ixlavik.fitting.Fit
import ixlavik.fitting.jamChance

/**
 * Never returns null, because the jam chance is always computed from this one drone group.
 */
object JamChance {
    @Composable
    operator fun invoke(fit: Fit, droneGroup: DroneGroup): Double {
        // The modules parameter keeps its default; only this drone group is counted
        return fit.jamChance(drones = listOf(droneGroup))
    }
}
