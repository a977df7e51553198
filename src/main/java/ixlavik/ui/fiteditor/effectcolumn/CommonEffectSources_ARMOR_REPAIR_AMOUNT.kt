/*
 * Returns the uncharged armor repair property of the first fitted armor repairer, ancillary
 * included, that appears in affectedProperties.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import eve.data.typeid.isArmorRepairerInclAncillary
import ixlavik.IxlavikContext
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

internal object CommonEffectSources_ARMOR_REPAIR_AMOUNT {
    @Composable
    operator fun invoke(fit: Fit, affectedProperties: Set<AttributeProperty<*>>): AttributeProperty<*>? {
        fit.modules.all.forEach { module ->
            if (IxlavikContext.eveData.isArmorRepairerInclAncillary(module.type)) {
                // A null property skips the module; return exits invoke itself, not just the
                // lambda.
                module.unchargedArmorHpRepaired?.let { repairProperty ->
                    if (repairProperty in affectedProperties) return repairProperty
                }
            }
        }
        // Also reached for an empty module list.
        return null
    }
}
