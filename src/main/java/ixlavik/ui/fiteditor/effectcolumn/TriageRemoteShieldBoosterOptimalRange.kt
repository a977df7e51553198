/*
 * Singleton of function type taking data and a module type, deciding membership solely by the
 * result of isRemoteShieldBoosterInclAncillary.
 */
package ixlavik.ui.fiteditor.effectcolumn

import eve.data.EveData
import eve.data.ModuleType
import eve.data.typeid.isRemoteShieldBoosterInclAncillary

object TriageRemoteShieldBoosterOptimalRange : (EveData, ModuleType) -> Boolean {

    override fun invoke(data: EveData, type: ModuleType): Boolean {
        return isRemoteShieldBoosterInclAncillary(data, type)
    }
}
