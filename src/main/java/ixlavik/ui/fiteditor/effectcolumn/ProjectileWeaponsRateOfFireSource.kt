/*
 * Reports whether a module type is a projectile weapon by passing both arguments unchanged to
 * isProjectileWeapon, keeping no state.
 */
package ixlavik.ui.fiteditor.effectcolumn

import eve.data.EveData
import eve.data.ModuleType
import eve.data.typeid.isProjectileWeapon

internal object ProjectileWeaponsRateOfFireSource {

    operator fun invoke(eveData: EveData, moduleType: ModuleType): Boolean {
        return isProjectileWeapon(eveData, moduleType)
    }

}
