/*
 * Predicate that is true only when EveData classifies the module type as a burst jammer.
 */
package ixlavik.ui.fiteditor.effectcolumn

import eve.data.EveData
import eve.data.ModuleType
import eve.data.typeid.isBurstJammer

private object CommonEffectSources_BURST_JAMMER_RANGE : (EveData, ModuleType) -> Boolean {
    override fun invoke(eveData: EveData, moduleType: ModuleType): Boolean {
        return eveData.isBurstJammer(moduleType)
    }
}
