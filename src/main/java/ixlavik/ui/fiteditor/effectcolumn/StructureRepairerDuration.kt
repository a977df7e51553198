package ixlavik.ui.fiteditor.effectcolumn

import eve.data.EveData
import eve.data.ModuleType
import eve.data.typeid.isStructureRepairer

// Selects the modules whose duration is shown.
val CommonEffectSources.STRUCTURE_REPAIRER_DURATION: (EveData, ModuleType) -> Boolean
    get() = EveData::isStructureRepairer
