/*
 * Decides from the module type alone, through EveData, whether it is a remote armor repairer,
 * ancillary or mutadaptive included.
 */
package ixlavik.ui.fiteditor.effectcolumn

import eve.data.EveData
import eve.data.ModuleType
import eve.data.typeid.isRemoteArmorRepairerInclAncillaryAndMutadaptive

internal object ModuleEffectSourcesTriageRemoteArmorRepairerFalloff {
    operator fun invoke(
        eveData: EveData,
        moduleType: ModuleType,
    ): Boolean = eveData.isRemoteArmorRepairerInclAncillaryAndMutadaptive(moduleType)
}
