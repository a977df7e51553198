/*
 * Computes a module's jam chance by handing the fit a one-element list holding just that module.
 */
package ixlavik.ui.fiteditor.effectcolumn

import ixlavik.fitting.Fit
import ixlavik.fitting.Module
import ixlavik.fitting.jamChance

internal object JamChanceSource : Function2<Fit, Module, Double> {
    override fun invoke(fit: Fit, module: Module): Double =
        fit.jamChance(listOf(module))
}
