package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import eve.data.EveData
import eve.data.ModuleType
import ixlavik.IxlavikContext
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

/**
 * Finds which attribute of a fitted module an implant bonus shows up on, with moduleFilter
 * choosing the module types that count.
 */
internal class ImplantEffectSourcesMindlinkBonus(
    private val moduleFilter : (EveData, ModuleType) -> Boolean
) {
    /**
     * eveData is read from IxlavikContext on each call and handed to moduleFilter, so a filter can
     * consult game data when deciding whether a module type counts.
     */
    @Composable
    operator fun invoke(
        fit : Fit,
        affectedProperties : Set<AttributeProperty<*>>
    ): AttributeProperty<*>? {
        // Returns the buff duration of the first module accepted by moduleFilter, if that property is among the
        // affected ones
        // Modules are checked in fit order and the first match wins, so later accepted modules
        // are never looked at. Returns null for no modules or no match.
        return fit.modules.all.firstNotNullOfOrNull { module ->
            with(IxlavikContext.eveData) {
                (if (moduleFilter(this, module.type)) module.buffDuration else null)
                    ?.takeIf { it in affectedProperties }
            }
        }
    }
}
