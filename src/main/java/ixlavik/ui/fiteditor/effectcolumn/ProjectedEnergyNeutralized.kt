/*
 * Composable accessor giving the drone group's energy neutralized, scaled by the fit's energy
 * neutralization resistance.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.DroneGroup
import ixlavik.fitting.Fit

object ProjectedEnergyNeutralized {
    @Composable
    operator fun invoke(fit: Fit, droneGroup: DroneGroup): Double? {
        // A null neut gives null; for example, 100 neutralized times resistance 0.6 yields 60.
        return droneGroup.energyNeutralized?.let { droneEnergyNeut ->
            droneEnergyNeut.value * fit.electronicWarfare.energyNeutralizationResistance.value
        }
    }
}
