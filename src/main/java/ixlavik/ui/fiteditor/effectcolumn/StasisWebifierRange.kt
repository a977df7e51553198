package ixlavik.ui.fiteditor.effectcolumn

import eve.data.EveData
import eve.data.ModuleType
import eve.data.typeid.isStasisWebifier

// Selects the modules whose range is shown.
val CommonEffectSources.STASIS_WEBIFIER_RANGE: (EveData, ModuleType) -> Boolean
    get() = EveData::isStasisWebifier
