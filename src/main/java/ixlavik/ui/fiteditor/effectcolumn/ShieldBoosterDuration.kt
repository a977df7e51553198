package ixlavik.ui.fiteditor.effectcolumn

import eve.data.EveData
import eve.data.ModuleType
import eve.data.typeid.isShieldBoosterInclAncillary

// Selects the modules whose duration is shown.
val CommonEffectSources.SHIELD_BOOSTER_DURATION: (EveData, ModuleType) -> Boolean
    get() = EveData::isShieldBoosterInclAncillary
