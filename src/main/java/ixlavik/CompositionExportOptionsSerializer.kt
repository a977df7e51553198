/*
 * Writes and reads CompositionExportOptionSettings as a structure of five booleans. The descriptor
 * fixes each field's index, and serialize writes by those indices. deserialize accepts elements in
 * whatever order the decoder reports them and sets any absent element to true.
 */
package ixlavik

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.descriptors.element
import kotlinx.serialization.encoding.CompositeDecoder.Companion.DECODE_DONE
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.encoding.decodeStructure
import kotlinx.serialization.encoding.encodeStructure

object CompositionExportOptionsSerializer : KSerializer<CompositionExportOptionSettings> {
    /**
     * Element indices follow this declaration order, from 0 for includeInactiveShips to 4 for
     * includeReplacementShips, and both methods hard-code them. "useTemplate" is the stored key
     * for the useTemplates property.
     */
    override val descriptor = buildClassSerialDescriptor("compositionExportOptions") {
        element<Boolean>("includeInactiveShips")
        element<Boolean>("includeUtilities")
        element<Boolean>("includeNote")
        element<Boolean>("useTemplate")
        element<Boolean>("includeReplacementShips")
    }

    override fun serialize(encoder: Encoder, value: CompositionExportOptionSettings) {
        encoder.encodeStructure(descriptor) {
            encodeBooleanElement(descriptor, 0, value.includeInactiveShips)
            encodeBooleanElement(descriptor, 1, value.includeUtilities)
            encodeBooleanElement(descriptor, 2, value.includeNote)
            encodeBooleanElement(descriptor, 3, value.useTemplates)
            encodeBooleanElement(descriptor, 4, value.includeReplacementShips)
        }
    }

    override fun deserialize(decoder: Decoder): CompositionExportOptionSettings {
        return decoder.decodeStructure(descriptor) {
            // Every field starts at true, so a missing element decodes as true; input holding only
            // includeNote=false yields true for the other four.
            var includeInactiveShips = true
            var includeUtilities = true
            var includeNote = true
            var useTemplates = true
            var includeReplacementShips = true

            // A repeated index overwrites the earlier value, and an index outside 0..4 throws
            // IllegalStateException through error.
            while (true) {
                when (val index = decodeElementIndex(descriptor)) {
                    0 -> includeInactiveShips = decodeBooleanElement(descriptor, 0)
                    1 -> includeUtilities = decodeBooleanElement(descriptor, 1)
                    2 -> includeNote = decodeBooleanElement(descriptor, 2)
                    3 -> useTemplates = decodeBooleanElement(descriptor, 3)
                    4 -> includeReplacementShips = decodeBooleanElement(descriptor, 4)
                    DECODE_DONE -> break
                    else -> error("Unexpected index: $index")
                }
            }
            // The argument order follows the constructor, not the indices: includeReplacementShips
            // comes second here but has index 4.
            CompositionExportOptionSettings(includeInactiveShips, includeReplacementShips, includeUtilities, includeNote, useTemplates)
        }
    }

}
