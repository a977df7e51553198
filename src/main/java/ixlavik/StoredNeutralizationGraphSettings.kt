/*
 * Stores two mutable, serializable inclusion flags, each defaulting to true when omitted.
 */
package ixlavik

import kotlinx.serialization.Serializable

@Serializable
data class StoredNeutralizationGraphSettings(
    var includeDrones: Boolean = true,
    var includeNosferatus: Boolean = true
)
