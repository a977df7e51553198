/*
 * Holds five export switches; it is stored through CompositionExportOptionsSerializer instead of a
 * generated serializer.
 */
package ixlavik

import kotlinx.serialization.Serializable

@Serializable(with = CompositionExportOptionsSerializer::class)
data class CompositionExportOptionSettings(
    val includeInactiveShips: Boolean,
    val includeReplacementShips: Boolean,
    val includeUtilities: Boolean,
    val includeNote: Boolean,
    val useTemplates: Boolean,
)
