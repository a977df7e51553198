/*
 * Function-value filter over module types; it yields true only when
 * isRemoteShieldBoosterInclAncillary accepts the given data and module type.
 */
package ixlavik.ui.fiteditor.effectcolumn

import eve.data.EveData
import eve.data.ModuleType
import eve.data.typeid.isRemoteShieldBoosterInclAncillary

object TriageRemoteShieldBoosterDuration : (EveData, ModuleType) -> Boolean {

    override fun invoke(data: EveData, type: ModuleType): Boolean {
        return isRemoteShieldBoosterInclAncillary(data, type)
    }
}
