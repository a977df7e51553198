/*
 * Composable accessor returning the drone group's falloff bonus attribute property unchanged, or
 * null, for the effect column.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.DroneGroup
import ixlavik.fitting.Fit

object FalloffBonus {
    @Composable
    operator fun invoke(fit: Fit, droneGroup: DroneGroup): AttributeProperty<Double>? {
        return droneGroup.falloffBonus
    }
}
