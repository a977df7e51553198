/*
 * Wraps the EveData entropic disintegrator test as a (data, module type) predicate value.
 */
package ixlavik.ui.fiteditor.effectcolumn

import eve.data.EveData
import eve.data.ModuleType
import eve.data.typeid.isEntropicDisintegrator

internal val IsEntropicDisintegrator: (EveData, ModuleType) -> Boolean = EveData::isEntropicDisintegrator
