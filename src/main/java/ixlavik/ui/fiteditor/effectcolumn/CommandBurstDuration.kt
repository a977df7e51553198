/*
 * Returns a module's buff duration property; the fit argument is ignored and never affects the
 * result.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit
import ixlavik.fitting.Module

object CommandBurstDuration {
    @Composable
    operator fun invoke(unused: Fit, module: Module): AttributeProperty<Double> = module.buffDuration
}
