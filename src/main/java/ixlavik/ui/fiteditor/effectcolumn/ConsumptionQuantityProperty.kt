/*
 * Returns a module's fuel consumption, ignoring the fit; the return type follows that property's
 * type.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.Fit
import ixlavik.fitting.Module

object ConsumptionQuantityProperty {
    @Composable
    operator fun invoke(unused: Fit, module: Module) = module.fuelConsumption
}
