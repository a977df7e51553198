/*
 * Predicate that reports whether a module type is a burst jammer, with the check delegated to
 * EveData.
 */
package ixlavik.ui.fiteditor.effectcolumn

import eve.data.EveData
import eve.data.ModuleType
import eve.data.typeid.isBurstJammer

private object CommonEffectSources_BURST_JAMMER_CAPACITOR_NEED : (EveData, ModuleType) -> Boolean {
    override fun invoke(eveData: EveData, moduleType: ModuleType): Boolean {
        return eveData.isBurstJammer(moduleType)
    }
}
