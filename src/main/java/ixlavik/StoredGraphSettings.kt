/*
 * Holds the saved state of a graph window: its bounds plus one settings object per graph kind,
 * serialized with kotlinx.serialization so they are stored and restored as one unit.
 */
package ixlavik

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class StoredGraphSettings(
    @SerialName("window")
    override var bounds: StoredWindowBounds? = null,
    val damage: StoredDamageGraphSettings = StoredDamageGraphSettings(),
    val remoteRepairs: StoredOptionalDronesGraphSettings = StoredOptionalDronesGraphSettings(),
    val neutralization: StoredNeutralizationGraphSettings = StoredNeutralizationGraphSettings(),
    val ecm: StoredEcmGraphSettings = StoredEcmGraphSettings(),
    val webification: StoredOptionalDronesGraphSettings = StoredOptionalDronesGraphSettings(),
    val targetRangeDampening: StoredOptionalDronesGraphSettings = StoredOptionalDronesGraphSettings(),
    val scanResDampening: StoredOptionalDronesGraphSettings = StoredOptionalDronesGraphSettings(),
    val turretRangeDisruption: StoredOptionalDronesGraphSettings = StoredOptionalDronesGraphSettings(),
    val targetPainting: StoredOptionalDronesGraphSettings = StoredOptionalDronesGraphSettings(),
    val lockTime: StoredLockTimeGraphSettings = StoredLockTimeGraphSettings(),
    val genericEffect: StoredGenericEffectGraphSettings = StoredGenericEffectGraphSettings(),
) : StoredWindowSettings
