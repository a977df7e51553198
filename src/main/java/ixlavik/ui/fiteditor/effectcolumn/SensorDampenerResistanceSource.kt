/*
 * Supplies the fit's electronic warfare sensor dampener resistance property to composable callers,
 * with no filtering.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

/** The fit's electronic warfare sensor dampener resistance. */
internal object SensorDampenerResistanceSource {
    /**
     * Unlike the filtered lookups, this has no affected set to check, so the result is never null.
     */
    @Composable
    operator fun invoke(fit: Fit): AttributeProperty<*> =
        fit.electronicWarfare.sensorDampenerResistance
}
