/*
 * Counts a module as an optimal range effect source only if isWeaponDisruptor accepts it.
 */
package ixlavik.ui.fiteditor.effectcolumn

import eve.data.EveData
import eve.data.ModuleType
import eve.data.typeid.isWeaponDisruptor

internal val CommonEffectSourcesWeaponDisruptorOptimalRange: EveData.(ModuleType) -> Boolean = EveData::isWeaponDisruptor
