/*
 * Composable invoke operator that returns the module's volley damage as a Double, or null.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.Fit
import ixlavik.fitting.Module

internal object TotalVolleyDamagePropertyFunction {
    @Composable
    operator fun invoke(
        fit: Fit,
        module: Module,
    ): Double? = module.volleyDamage
}
