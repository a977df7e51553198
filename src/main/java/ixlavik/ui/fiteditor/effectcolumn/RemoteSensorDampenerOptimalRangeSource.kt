/*
 * Applies the same remote sensor dampener test as the falloff source: true only when
 * isRemoteSensorDampener accepts the module type.
 */
package ixlavik.ui.fiteditor.effectcolumn

import eve.data.EveData
import eve.data.ModuleType
import eve.data.typeid.isRemoteSensorDampener

internal object RemoteSensorDampenerOptimalRangeSource {

    operator fun invoke(eveData: EveData, moduleType: ModuleType): Boolean {
        return isRemoteSensorDampener(eveData, moduleType)
    }

}
