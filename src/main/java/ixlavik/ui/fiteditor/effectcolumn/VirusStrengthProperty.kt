/*
 * Composable accessor giving the module's virusStrength as a Double property, read from the module
 * only, whatever fit is passed.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit
import ixlavik.fitting.Module

object VirusStrengthProperty {

    @Composable
    operator fun invoke(fit: Fit, module: Module): AttributeProperty<Double> {
        return module.virusStrength
    }
}
