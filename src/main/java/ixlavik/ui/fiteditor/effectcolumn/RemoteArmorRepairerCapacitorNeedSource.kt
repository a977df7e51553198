/*
 * Reports whether a module type is a remote armor repairer, delegating to a check whose name also
 * covers ancillary and mutadaptive variants.
 */
package ixlavik.ui.fiteditor.effectcolumn

import eve.data.EveData
import eve.data.ModuleType
import eve.data.typeid.isRemoteArmorRepairerInclAncillaryAndMutadaptive

internal object RemoteArmorRepairerCapacitorNeedSource {

    operator fun invoke(eveData: EveData, moduleType: ModuleType): Boolean {
        return isRemoteArmorRepairerInclAncillaryAndMutadaptive(eveData, moduleType)
    }

}
