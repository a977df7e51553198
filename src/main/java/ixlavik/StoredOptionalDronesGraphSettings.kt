/*
 * Stores one mutable, serializable drone-inclusion flag, true unless stored data overrides it.
 */
package ixlavik

import kotlinx.serialization.Serializable

@Serializable
data class StoredOptionalDronesGraphSettings(var includeDrones: Boolean = true)
