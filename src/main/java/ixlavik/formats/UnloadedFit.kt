package ixlavik.formats

/**
 * A fitting of an XML file whose ship or items are unknown.
 */
data class UnloadedFit(val name: String, val shipTypeName: String)
