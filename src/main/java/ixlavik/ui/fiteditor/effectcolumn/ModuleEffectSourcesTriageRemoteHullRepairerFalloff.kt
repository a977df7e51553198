/*
 * Uses the same remote structure repairer check as the duration variant, so the answer depends
 * only on the type.
 */
package ixlavik.ui.fiteditor.effectcolumn

import eve.data.EveData
import eve.data.ModuleType
import eve.data.typeid.isRemoteStructureRepairer

internal object ModuleEffectSourcesTriageRemoteHullRepairerFalloff {
    operator fun invoke(
        eveData: EveData,
        moduleType: ModuleType,
    ): Boolean = eveData.isRemoteStructureRepairer(moduleType)
}
