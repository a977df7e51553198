/*
 * Forwards each EveData and ModuleType call to isInformationCommandBurst through function-type
 * delegation.
 */
package ixlavik.ui.fiteditor.effectcolumn

import eve.data.EveData
import eve.data.ModuleType
import eve.data.typeid.isInformationCommandBurst

object ImplantEffectSourcesMindlinkInformationBonus :
    (EveData, ModuleType) -> Boolean by ::isInformationCommandBurst
