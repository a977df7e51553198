/*
 * Returns the fit's total power property, read from its fitting's power data; takes no other input
 * and never returns null.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

internal object PowerOutputSource {

    @Composable
    operator fun invoke(fit: Fit): AttributeProperty<*> {
        return fit.fitting.power.totalProperty
    }

}
