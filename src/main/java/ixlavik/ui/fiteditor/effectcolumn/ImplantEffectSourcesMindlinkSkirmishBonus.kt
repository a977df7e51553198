/*
 * Delegates this EveData and ModuleType predicate to isSkirmishCommandBurst, with no logic of its
 * own.
 */
package ixlavik.ui.fiteditor.effectcolumn

import eve.data.EveData
import eve.data.ModuleType
import eve.data.typeid.isSkirmishCommandBurst

object ImplantEffectSourcesMindlinkSkirmishBonus :
    (EveData, ModuleType) -> Boolean by ::isSkirmishCommandBurst
