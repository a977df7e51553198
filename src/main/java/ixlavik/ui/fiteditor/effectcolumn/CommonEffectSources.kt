package ixlavik.ui.fiteditor.effectcolumn

import eve.data.EveData
import eve.data.ModuleType
import ixlavik.IxlavikContext
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit
import ixlavik.fitting.Module

/**
 * The properties of a fit that the effects of items (implants, boosters, modules, ...) show, and their helpers.
 */
object CommonEffectSources {
    /**
     * The [property] of the first module that passes [filter] and whose [property] is among [affectedProperties].
     */
    fun Fit.anyAffectedModuleProperty(
        affectedProperties: Set<AttributeProperty<*>>,
        filter: (EveData, ModuleType) -> Boolean,
        property: (Module) -> AttributeProperty<*>?,
    ): AttributeProperty<*>? = modules.all.firstNotNullOfOrNull { module ->
        if (filter(IxlavikContext.eveData, module.type)) property(module)?.takeIf { it in affectedProperties } else null
    }
}
