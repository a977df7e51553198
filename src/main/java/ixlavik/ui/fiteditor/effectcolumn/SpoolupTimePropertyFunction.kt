/*
 * Composable invoke operator that returns the module's spoolup time as a plain Double, or null.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.Fit
import ixlavik.fitting.Module

internal object SpoolupTimePropertyFunction {
    @Composable
    operator fun invoke(
        fit: Fit,
        module: Module,
    ): Double? = module.spoolupTime
}
