/*
 * Composable invoke operator that returns the module's spoolup cycles attribute property, or null
 * when the module provides none.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit
import ixlavik.fitting.Module

internal object SpoolupCyclesPropertyFunction {
    @Composable
    operator fun invoke(
        fit: Fit,
        module: Module,
    ): AttributeProperty<Double>? = module.spoolupCycles
}
