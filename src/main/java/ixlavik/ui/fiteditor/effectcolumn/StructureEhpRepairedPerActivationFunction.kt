/*
 * Converts the structure HP that one module activation repairs to EHP using the fit's structure
 * defenses, unwrapping the property's value first; returns null when the module repairs no
 * structure.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.Fit
import ixlavik.fitting.Module

internal object StructureEhpRepairedPerActivationFunction {
    @Composable
    operator fun invoke(
        fit: Fit,
        module: Module,
    ): Double? {
        val structure = fit.defenses.structure
        return module.structureHpRepaired?.let {
            structure.toEhp(
                it.value,
            )
        }
    }
}
