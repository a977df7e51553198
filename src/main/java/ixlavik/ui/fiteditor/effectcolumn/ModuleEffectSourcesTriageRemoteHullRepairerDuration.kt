/*
 * Returns true when EveData classes the module type as a remote structure repairer; no fit data is
 * involved.
 */
package ixlavik.ui.fiteditor.effectcolumn

import eve.data.EveData
import eve.data.ModuleType
import eve.data.typeid.isRemoteStructureRepairer

internal object ModuleEffectSourcesTriageRemoteHullRepairerDuration {
    operator fun invoke(
        eveData: EveData,
        moduleType: ModuleType,
    ): Boolean = eveData.isRemoteStructureRepairer(moduleType)
}
