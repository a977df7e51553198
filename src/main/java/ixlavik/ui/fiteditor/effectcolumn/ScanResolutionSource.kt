/*
 * Supplies the fit's targeting scan resolution property to composable callers, with no filtering.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

/** The fit's targeting scan resolution. */
internal object ScanResolutionSource {
    /**
     * Takes no affected set, so the result is never null.
     */
    @Composable
    operator fun invoke(fit: Fit): AttributeProperty<*> =
        fit.targeting.scanResolution
}
