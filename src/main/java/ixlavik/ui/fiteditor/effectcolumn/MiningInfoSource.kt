/*
 * Returns the module's miningInfo for a fit and module, ignoring the fit; a null value passes
 * straight through.
 */
package ixlavik.ui.fiteditor.effectcolumn

import eve.data.MiningInfo

import ixlavik.fitting.Fit
import ixlavik.fitting.Module

internal object MiningInfoSource : Function2<Fit, Module, MiningInfo?> {
    override fun invoke(fit: Fit, module: Module): MiningInfo? =
        module.miningInfo
}
