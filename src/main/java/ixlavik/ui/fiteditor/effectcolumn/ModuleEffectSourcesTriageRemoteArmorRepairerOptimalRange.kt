/*
 * Gives the same answer as the duration and falloff checks: true only for remote armor repairer
 * types, ancillary and mutadaptive included.
 */
package ixlavik.ui.fiteditor.effectcolumn

import eve.data.EveData
import eve.data.ModuleType
import eve.data.typeid.isRemoteArmorRepairerInclAncillaryAndMutadaptive

internal object ModuleEffectSourcesTriageRemoteArmorRepairerOptimalRange {
    operator fun invoke(
        eveData: EveData,
        moduleType: ModuleType,
    ): Boolean = eveData.isRemoteArmorRepairerInclAncillaryAndMutadaptive(moduleType)
}
