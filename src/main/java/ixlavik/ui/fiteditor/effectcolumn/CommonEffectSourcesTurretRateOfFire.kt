/*
 * Predicate returning the game data's turret check for a module type, the same test the turret
 * range predicates use.
 */
package ixlavik.ui.fiteditor.effectcolumn

import eve.data.EveData
import eve.data.ModuleType
import eve.data.typeid.isTurret

object CommonEffectSourcesTurretRateOfFire : (EveData, ModuleType) -> Boolean {
    override fun invoke(
        eveData: EveData,
        moduleType: ModuleType,
    ): Boolean {
        return eveData.isTurret(moduleType)
    }
}
