/*
 * Implements the predicate by delegating every call to isShieldCommandBurst with the same
 * arguments.
 */
package ixlavik.ui.fiteditor.effectcolumn

import eve.data.EveData
import eve.data.ModuleType
import eve.data.typeid.isShieldCommandBurst

object ImplantEffectSourcesMindlinkShieldBonus :
    (EveData, ModuleType) -> Boolean by ::isShieldCommandBurst
