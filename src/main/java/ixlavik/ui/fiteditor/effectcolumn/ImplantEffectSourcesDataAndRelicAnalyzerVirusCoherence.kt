/*
 * Delegates this EveData and ModuleType predicate straight to the isDataMiner extension function.
 */
package ixlavik.ui.fiteditor.effectcolumn

import eve.data.EveData
import eve.data.ModuleType
import eve.data.typeid.isDataMiner

object ImplantEffectSourcesDataAndRelicAnalyzerVirusCoherence :
    (EveData, ModuleType) -> Boolean by EveData::isDataMiner
