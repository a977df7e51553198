/*
 * Looks through fit.modules.all for the first remote capacitor transmitter whose energyTransferred
 * property is in affectedProperties, and returns that property. Returns null if no module
 * qualifies.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import eve.data.typeid.isRemoteCapacitorTransmitter
import ixlavik.IxlavikContext
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

internal object ModuleEffectSourcesTriageRemoteEnergyTransferred {
    @Composable
    operator fun invoke(
        fit: Fit,
        affectedProperties: Set<AttributeProperty<*>>,
    ): AttributeProperty<*>? {
        for (module in fit.modules.all) {
            val energyTransferred =
                run {
                    if (!IxlavikContext.eveData.isRemoteCapacitorTransmitter(module.type)) return@run null
                    module.energyTransferred
                }
                    .takeIf { it in affectedProperties }

            // Exits at the first match, so when several transmitters qualify only the earliest one
            // in module order counts.
            energyTransferred?.let { return it }
        }

        return null
    }
}
