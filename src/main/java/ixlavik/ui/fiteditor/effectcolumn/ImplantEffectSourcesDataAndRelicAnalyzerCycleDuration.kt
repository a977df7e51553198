/*
 * Tests a module type with the isDataMiner extension on EveData, via interface delegation.
 */
package ixlavik.ui.fiteditor.effectcolumn

import eve.data.EveData
import eve.data.ModuleType
import eve.data.typeid.isDataMiner

object ImplantEffectSourcesDataAndRelicAnalyzerCycleDuration :
    (EveData, ModuleType) -> Boolean by EveData::isDataMiner
