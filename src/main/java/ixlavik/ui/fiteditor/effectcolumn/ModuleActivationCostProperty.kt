/*
 * Gives the effect column a module's activation cost by returning the module's own capacitor need
 * property object.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit
import ixlavik.fitting.Module

internal object ModuleActivationCostProperty {
    @Composable
    operator fun invoke(fit: Fit, module: Module): AttributeProperty<Double> {
        return module.capacitorNeed
    }
}
