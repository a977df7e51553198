/*
 * Predicate that is true when EveData classifies a module type as an armor repairer, ancillary
 * kinds included.
 */
package ixlavik.ui.fiteditor.effectcolumn

import eve.data.EveData
import eve.data.ModuleType
import eve.data.typeid.isArmorRepairerInclAncillary

private object CommonEffectSources_ARMOR_REPAIRER_DURATION : (EveData, ModuleType) -> Boolean {
    override fun invoke(eveData: EveData, moduleType: ModuleType): Boolean {
        return eveData.isArmorRepairerInclAncillary(moduleType)
    }
}
