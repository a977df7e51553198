/*
 * Predicate that is true when the game data identifies the given module type as a vorton
 * projector.
 */
package ixlavik.ui.fiteditor.effectcolumn

import eve.data.EveData
import eve.data.ModuleType
import eve.data.typeid.isVortonProjector

object CommonEffectSourcesVortonProjectorRateOfFire : (EveData, ModuleType) -> Boolean {
    override fun invoke(
        eveData: EveData,
        moduleType: ModuleType,
    ): Boolean {
        return eveData.isVortonProjector(moduleType)
    }
}
