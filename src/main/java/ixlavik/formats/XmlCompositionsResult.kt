/*
 * A composition read from XML: an optional name and note, plus its ships.
 */
package ixlavik.formats

data class XmlCompositionsResult(
    val name: String?,
    val note: String?,
    val ships: List<CompositionShipData>,
)
