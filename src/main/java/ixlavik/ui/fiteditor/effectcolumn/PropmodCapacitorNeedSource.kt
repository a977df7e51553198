/*
 * Reports whether a module type is a propulsion module, passing the game data and type unchanged
 * to isPropulsionModule.
 */
package ixlavik.ui.fiteditor.effectcolumn

import eve.data.EveData
import eve.data.ModuleType
import eve.data.typeid.isPropulsionModule

internal object PropmodCapacitorNeedSource {

    operator fun invoke(eveData: EveData, moduleType: ModuleType): Boolean {
        return isPropulsionModule(eveData, moduleType)
    }

}
