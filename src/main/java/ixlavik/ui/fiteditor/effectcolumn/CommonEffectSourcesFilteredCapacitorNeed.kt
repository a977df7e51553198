package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import eve.data.EveData
import eve.data.ModuleType
import ixlavik.IxlavikContext
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

/**
 * The capacitor need property of the first module of the fit that passes [filter] and whose capacitor need is among
 * the affected properties
 */
fun CommonEffectSources.filteredCapacitorNeed(
    filter: (EveData, ModuleType) -> Boolean
): @Composable (Fit, Set<AttributeProperty<*>>) -> AttributeProperty<*>? = { fit, affectedProperties -> fit.modules.all
    .firstNotNullOfOrNull { module ->
        val property = if (filter(IxlavikContext.eveData, module.type))
            // The filter reads the shared eve data, so it runs once per module until a match is
            // found.
            module.capacitorNeed
        else
            null
        // A module that passes the filter but whose capacitor need isn't affected is skipped, and
        // the search goes on to later modules.
        property?.takeIf {
            it in affectedProperties
        }
    }
}
