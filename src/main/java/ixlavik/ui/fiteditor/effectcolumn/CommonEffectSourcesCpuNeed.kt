package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

/** The CPU need property of the first module of the fit whose CPU need is among the affected properties */
val CommonEffectSources.cpuNeed: @Composable (Fit, Set<AttributeProperty<*>>) -> AttributeProperty<*>?
    get() = { fit, affectedProperties -> fit.modules.all
        .firstNotNullOfOrNull { module ->
            module.cpuNeed.takeIf { it in affectedProperties }
        }
    }
