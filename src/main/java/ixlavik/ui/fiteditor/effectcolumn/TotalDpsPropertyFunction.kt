/*
 * Composable invoke operator that returns the module's total DPS as a Double, or null.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.Fit
import ixlavik.fitting.Module

internal object TotalDpsPropertyFunction {
    @Composable
    operator fun invoke(
        fit: Fit,
        module: Module,
    ): Double? = module.dps
}
