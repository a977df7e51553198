package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

/** The strength of the fit's targeting sensors. */
internal object SensorStrengthSource {
    /**
     * No affected-set check; the sensor strength is always returned.
     */
    @Composable
    operator fun invoke(fit: Fit): AttributeProperty<*> =
        fit.targeting.sensors.strength
}
