/*
 * Serializable window settings that hold only mutable, optional bounds, which default to null.
 */
package ixlavik

import kotlinx.serialization.Serializable

@Serializable
data class SimpleStoredWindowSettings(override var bounds: StoredWindowBounds? = null) : StoredWindowSettings
