/*
 * Holds mutable, serializable settings with defaults; the sensor type is written through
 * SensorTypeSerializer and defaults to the first SensorType entry.
 */
package ixlavik

import eve.data.SensorType
import kotlinx.serialization.Serializable

@Serializable
data class StoredEcmGraphSettings(
    var includeDrones: Boolean = true,
    var showChanceToJam: Boolean = true,
    @Serializable(with = SensorTypeSerializer::class)
    var vtSensorType: SensorType = SensorType.entries.first(),
    var vtSensorStrength: Double = 25.0
)
