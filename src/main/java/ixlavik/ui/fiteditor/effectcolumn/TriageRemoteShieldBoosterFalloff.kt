/*
 * Stateless predicate object whose invoke passes the data and module type straight to
 * isRemoteShieldBoosterInclAncillary and returns its answer.
 */
package ixlavik.ui.fiteditor.effectcolumn

import eve.data.EveData
import eve.data.ModuleType
import eve.data.typeid.isRemoteShieldBoosterInclAncillary

object TriageRemoteShieldBoosterFalloff : (EveData, ModuleType) -> Boolean {

    override fun invoke(data: EveData, type: ModuleType): Boolean {
        return isRemoteShieldBoosterInclAncillary(data, type)
    }
}
