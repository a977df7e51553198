/*
 * Composable accessor returning the drone group's armor HP repaired per second, passing null
 * through unchanged.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.DroneGroup
import ixlavik.fitting.Fit

object ArmorHpRepairRate {
    @Composable
    operator fun invoke(fit: Fit, droneGroup: DroneGroup): Double? {
        return droneGroup.armorHpRepairedPerSecond
    }
}
