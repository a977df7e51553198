/*
 * Returns true only when isPropulsionModule accepts the given module type under the given game
 * data.
 */
package ixlavik.ui.fiteditor.effectcolumn

import eve.data.EveData
import eve.data.ModuleType
import eve.data.typeid.isPropulsionModule

internal object PropmodDurationSource {

    operator fun invoke(eveData: EveData, moduleType: ModuleType): Boolean {
        return isPropulsionModule(eveData, moduleType)
    }

}
