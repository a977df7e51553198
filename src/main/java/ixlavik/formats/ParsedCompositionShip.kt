/*
 * A composition ship as read from XML, whose fit is referenced by fitId.
 */
package ixlavik.formats

internal data class ParsedCompositionShip(
    val shipTypeId: Int,
    val active: Boolean,
    val fitId: String?,
)
