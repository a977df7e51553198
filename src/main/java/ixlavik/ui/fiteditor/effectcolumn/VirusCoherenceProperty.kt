/*
 * Composable lookup that hands back the module's virusCoherence property; the result depends on
 * the module alone, not the fit.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit
import ixlavik.fitting.Module

object VirusCoherenceProperty {

    @Composable
    operator fun invoke(fit: Fit, module: Module): AttributeProperty<Double> {
        return module.virusCoherence
    }
}
