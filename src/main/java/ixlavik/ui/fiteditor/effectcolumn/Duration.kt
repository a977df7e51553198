/*
 * Composable accessor giving the drone group's activation duration as an attribute property, or
 * null, exactly as the group reports it.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.DroneGroup
import ixlavik.fitting.Fit

object Duration {
    @Composable
    operator fun invoke(fit: Fit, droneGroup: DroneGroup): AttributeProperty<Double>? {
        return droneGroup.activationDuration
    }
}
