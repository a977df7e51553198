/*
 * Composable accessor returning the drone group's ECM strength for a single sensor type from the
 * ecmStrength lookup.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import eve.data.SensorType
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.DroneGroup
import ixlavik.fitting.Fit

object EcmStrength {
    @Composable
    operator fun invoke(fit: Fit, droneGroup: DroneGroup): AttributeProperty<Double>? {
        // Only the first declared SensorType entry is read; other sensor types are never consulted
        // here.
        return droneGroup.ecmStrength[SensorType.entries.first()]
    }
}
