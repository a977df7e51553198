/*
 * Returns true only when EveData's type check marks the module type as a remote capacitor
 * transmitter; reads no fit state.
 */
package ixlavik.ui.fiteditor.effectcolumn

import eve.data.EveData
import eve.data.ModuleType
import eve.data.typeid.isRemoteCapacitorTransmitter

internal object ModuleEffectSourcesTriageRemoteCapacitorTransmitterDuration {
    operator fun invoke(
        eveData: EveData,
        moduleType: ModuleType,
    ): Boolean = eveData.isRemoteCapacitorTransmitter(moduleType)
}
