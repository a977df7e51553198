/*
 * Converts the module's per-second structure HP repair to EHP by passing it to toEhp on the fit's
 * structure defenses; returns null when the module has no rate.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.Fit
import ixlavik.fitting.Module

internal object StructureEhpRepairRateFunction {
    @Composable
    operator fun invoke(
        fit: Fit,
        module: Module,
    ): Double? {
        val structure = fit.defenses.structure
        return module.structureHpRepairedPerSecond?.let { structure.toEhp(it) }
    }
}
