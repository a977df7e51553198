/*
 * Composable accessor returning the module's virusElementSlots, an Int-typed property; the fit
 * passed in has no effect on it.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit
import ixlavik.fitting.Module

object VirusElementSlotsProperty {

    @Composable
    operator fun invoke(fit: Fit, module: Module): AttributeProperty<Int> {
        return module.virusElementSlots
    }
}
