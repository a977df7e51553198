/*
 * Composable invoke operator that returns the module's structure HP repaired per second as a raw
 * value, with no EHP conversion, or null.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.Fit
import ixlavik.fitting.Module

internal object StructureHpRepairRateFunction {
    @Composable
    operator fun invoke(
        fit: Fit,
        module: Module,
    ): Double? = module.structureHpRepairedPerSecond
}
