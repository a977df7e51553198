/*
 * Returns true when EveData counts the module type as a remote armor repairer, with ancillary and
 * mutadaptive kinds included.
 */
package ixlavik.ui.fiteditor.effectcolumn

import eve.data.EveData
import eve.data.ModuleType
import eve.data.typeid.isRemoteArmorRepairerInclAncillaryAndMutadaptive

internal object ModuleEffectSourcesTriageRemoteArmorRepairerDuration {
    operator fun invoke(
        eveData: EveData,
        moduleType: ModuleType,
    ): Boolean = eveData.isRemoteArmorRepairerInclAncillaryAndMutadaptive(moduleType)
}
