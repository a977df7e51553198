/*
 * Reads the module's miningInfo, ignoring the fit; a null value is handed back to the caller
 * unchanged.
 */
package ixlavik.ui.fiteditor.effectcolumn

import eve.data.MiningInfo

import ixlavik.fitting.Fit
import ixlavik.fitting.Module

internal object MiningResidueSource : Function2<Fit, Module, MiningInfo?> {
    override fun invoke(fit: Fit, module: Module): MiningInfo? =
        module.miningInfo
}
