/*
 * Converts each AmmoSelection value to and from a fixed short string code, so that it is stored as
 * one plain string. serialize picks the code through an exhaustive when over the values.
 * deserialize reverses that mapping and throws IllegalArgumentException on any code it does not
 * know.
 */
package ixlavik

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import ixlavik.ui.graphs.AmmoSelection

object AmmoSelectionSerializer : KSerializer<AmmoSelection> {
    /**
     * The descriptor is a primitive STRING kind, so formats treat the value as one string; its
     * serial name is "ThirdPartyEnum".
     */
    override val descriptor = PrimitiveSerialDescriptor("ThirdPartyEnum", PrimitiveKind.STRING)
    override fun serialize(encoder: Encoder, value: AmmoSelection) {
        val string = when (value) {
            AmmoSelection.Tech1 -> "tech1"
            AmmoSelection.Tech1Or2 -> "tech1Or2"
            AmmoSelection.CurrentlyLoaded -> "loaded"
            AmmoSelection.EmpireFaction -> "faction"
            AmmoSelection.EmpireFactionOrTech2 -> "factionOrTech2"
            AmmoSelection.PirateOrTech2 -> "pirateOrTech2"
        }
        encoder.encodeString(string)
    }

    /**
     * This must stay the exact inverse of serialize; for example, "loaded" reads back as
     * CurrentlyLoaded.
     */
    override fun deserialize(decoder: Decoder): AmmoSelection = when (val value = decoder.decodeString()) {
        "tech1" -> AmmoSelection.Tech1
        "tech1Or2" -> AmmoSelection.Tech1Or2
        "loaded" -> AmmoSelection.CurrentlyLoaded
        "faction" -> AmmoSelection.EmpireFaction
        "factionOrTech2" -> AmmoSelection.EmpireFactionOrTech2
        "pirateOrTech2" -> AmmoSelection.PirateOrTech2
        else -> throw IllegalArgumentException("Unexpected simulated ammo type: $value")
    }
}
