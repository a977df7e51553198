/*
 * Function-value filter over module types that answers exactly what isRemoteStructureRepairer
 * reports for the given data and type.
 */
package ixlavik.ui.fiteditor.effectcolumn

import eve.data.EveData
import eve.data.ModuleType
import eve.data.typeid.isRemoteStructureRepairer

object TriageRemoteHullRepairerOptimalRange : (EveData, ModuleType) -> Boolean {

    override fun invoke(data: EveData, type: ModuleType): Boolean {
        return isRemoteStructureRepairer(data, type)
    }
}
