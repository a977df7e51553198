/*
 * Composable invoke operator that returns the unwrapped value of the module's per-activation
 * structure HP repair, or null when it is absent.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.Fit
import ixlavik.fitting.Module

internal object StructureHpRepairedPerActivationFunction {
    @Composable
    operator fun invoke(
        fit: Fit,
        module: Module,
    ): Double? = module.structureHpRepaired?.value
}
