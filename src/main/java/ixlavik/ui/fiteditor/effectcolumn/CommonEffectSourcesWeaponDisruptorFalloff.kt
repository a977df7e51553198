/*
 * Counts a module as a falloff effect source only if isWeaponDisruptor accepts it.
 */
package ixlavik.ui.fiteditor.effectcolumn

import eve.data.EveData
import eve.data.ModuleType
import eve.data.typeid.isWeaponDisruptor

internal val CommonEffectSourcesWeaponDisruptorFalloff: EveData.(ModuleType) -> Boolean = EveData::isWeaponDisruptor
