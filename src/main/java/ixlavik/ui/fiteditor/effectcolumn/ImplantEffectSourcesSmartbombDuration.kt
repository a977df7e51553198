/*
 * Forwards each call to the isSmartbomb extension of EveData via interface delegation.
 */
package ixlavik.ui.fiteditor.effectcolumn

import eve.data.EveData
import eve.data.ModuleType
import eve.data.typeid.isSmartbomb

object ImplantEffectSourcesSmartbombDuration : (EveData, ModuleType) -> Boolean by EveData::isSmartbomb
