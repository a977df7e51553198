/*
 * Delegates this predicate to the isArmorCommandBurst function reference, passing both arguments
 * through.
 */
package ixlavik.ui.fiteditor.effectcolumn

import eve.data.EveData
import eve.data.ModuleType
import eve.data.typeid.isArmorCommandBurst

object ImplantEffectSourcesMindlinkArmorBonus :
    (EveData, ModuleType) -> Boolean by ::isArmorCommandBurst
