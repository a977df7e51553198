/*
 * Reports whether a module type is a remote sensor dampener by passing both arguments unchanged to
 * isRemoteSensorDampener.
 */
package ixlavik.ui.fiteditor.effectcolumn

import eve.data.EveData
import eve.data.ModuleType
import eve.data.typeid.isRemoteSensorDampener

internal object RemoteSensorDampenerFalloffSource {

    operator fun invoke(eveData: EveData, moduleType: ModuleType): Boolean {
        return isRemoteSensorDampener(eveData, moduleType)
    }

}
