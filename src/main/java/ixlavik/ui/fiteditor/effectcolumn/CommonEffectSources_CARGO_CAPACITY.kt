/*
 * Returns the total property of the fit's cargohold capacity as an effect source.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

internal object CommonEffectSources_CARGO_CAPACITY {
    @Composable
    operator fun invoke(fit: Fit): AttributeProperty<*> = fit.cargohold.capacity.totalProperty
}
