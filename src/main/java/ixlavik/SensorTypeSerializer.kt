/*
 * Encodes SensorType as one of four lowercase strings and decodes those strings back, failing on
 * any other input.
 */
package ixlavik

import eve.data.SensorType

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object SensorTypeSerializer : KSerializer<SensorType> {
    /**
     * Declared as a primitive string so formats write the value inline, like a plain string field.
     */
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("ThirdPartyEnum", PrimitiveKind.STRING)
    override fun deserialize(decoder: Decoder): SensorType {
        val value = decoder.decodeString()
        // Matching is exact and case-sensitive, so "Radar" is rejected with
        // IllegalArgumentException.
        return when (value) {
            "magnetometric" -> SensorType.MAGNETOMETRIC
            "ladar" -> SensorType.LADAR
            "radar" -> SensorType.RADAR
            "gravimetric" -> SensorType.GRAVIMETRIC
            else -> throw IllegalArgumentException("Unexpected sensor type: $value")
        }
    }

    override fun serialize(encoder: Encoder, value: SensorType) {
        // Each mapping must mirror deserialize so an encoded value reads back as the same
        // constant.
        val stringValue = when (value) {
            SensorType.MAGNETOMETRIC -> "magnetometric"
            SensorType.LADAR -> "ladar"
            SensorType.RADAR -> "radar"
            SensorType.GRAVIMETRIC -> "gravimetric"
        }
        encoder.encodeString(stringValue)
    }
}
