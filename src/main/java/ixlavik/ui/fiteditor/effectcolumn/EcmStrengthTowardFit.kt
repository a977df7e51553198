/*
 * Looks up the module's ECM strength for the sensor type of the given fit's own targeting sensors;
 * the result is nullable.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit
import ixlavik.fitting.Module

object EcmStrengthTowardFit {
    @Composable
    operator fun invoke(fit: Fit, module: Module): AttributeProperty<Double>? {
        val sensorType = fit.targeting.sensors.type
        return module.ecmStrength[sensorType]
    }
}
