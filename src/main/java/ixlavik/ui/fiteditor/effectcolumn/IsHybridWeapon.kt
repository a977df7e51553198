/*
 * Wraps the EveData hybrid weapon test as a (data, module type) predicate value.
 */
package ixlavik.ui.fiteditor.effectcolumn

import eve.data.EveData
import eve.data.ModuleType
import eve.data.typeid.isHybridWeapon

internal val IsHybridWeapon: (EveData, ModuleType) -> Boolean = EveData::isHybridWeapon
