/*
 * Wraps the EveData energy weapon test as a (data, module type) predicate value.
 */
package ixlavik.ui.fiteditor.effectcolumn

import eve.data.EveData
import eve.data.ModuleType
import eve.data.typeid.isEnergyWeapon

internal val IsEnergyWeapon: (EveData, ModuleType) -> Boolean = EveData::isEnergyWeapon
