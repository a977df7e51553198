/*
 * Uses the same remote capacitor transmitter check as the duration variant, so both always agree
 * for a given type.
 */
package ixlavik.ui.fiteditor.effectcolumn

import eve.data.EveData
import eve.data.ModuleType
import eve.data.typeid.isRemoteCapacitorTransmitter

internal object ModuleEffectSourcesTriageRemoteCapacitorTransmitterOptimalRange {
    operator fun invoke(
        eveData: EveData,
        moduleType: ModuleType,
    ): Boolean = eveData.isRemoteCapacitorTransmitter(moduleType)
}
