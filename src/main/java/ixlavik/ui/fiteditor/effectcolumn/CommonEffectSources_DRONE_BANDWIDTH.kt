/*
 * Returns the total property of the fit's drone bandwidth as a composable effect source.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

internal object CommonEffectSources_DRONE_BANDWIDTH {
    @Composable
    operator fun invoke(fit: Fit): AttributeProperty<*> = fit.drones.bandwidth.totalProperty
}
