/*
 * For each module in fit.modules.all, in that order, returns the uncharged armor repair property
 * of the first remote armor repairer whose property is in affectedProperties. Returns null when no
 * module matches.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import eve.data.typeid.isRemoteArmorRepairerInclAncillaryAndMutadaptive
import ixlavik.IxlavikContext
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

internal object ModuleEffectSourcesTriageRemoteArmorRepairAmount {
    @Composable
    operator fun invoke(
        fit: Fit,
        affectedProperties: Set<AttributeProperty<*>>,
    ): AttributeProperty<*>? {
        for (module in fit.modules.all) {
            val unchargedArmorHpRepaired =
                run {
                    // Other module types give null here, so they drop out before the set check.
                    if (!IxlavikContext.eveData.isRemoteArmorRepairerInclAncillaryAndMutadaptive(module.type)) return@run null
                    module.unchargedArmorHpRepaired
                }
                    .takeIf { it in affectedProperties }

            // Returns from invoke at the first hit, so any later matching module is never
            // reported.
            unchargedArmorHpRepaired?.let { return it }
        }

        return null
    }
}
