/*
 * Delegates this predicate to the isSalvager extension on EveData and adds no logic.
 */
package ixlavik.ui.fiteditor.effectcolumn

import eve.data.EveData
import eve.data.ModuleType
import eve.data.typeid.isSalvager

object ImplantEffectSourcesSalvagerCycleDuration :
    (EveData, ModuleType) -> Boolean by EveData::isSalvager
