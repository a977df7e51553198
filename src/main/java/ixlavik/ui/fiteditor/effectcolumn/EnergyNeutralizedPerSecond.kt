/*
 * Composable accessor returning the drone group's energy neutralized per second as a plain Double,
 * or null.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.DroneGroup
import ixlavik.fitting.Fit

object EnergyNeutralizedPerSecond {
    @Composable
    operator fun invoke(fit: Fit, droneGroup: DroneGroup): Double? {
        return droneGroup.energyNeutralizedPerSecond
    }
}
