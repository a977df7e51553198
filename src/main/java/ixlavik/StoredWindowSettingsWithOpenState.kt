/*
 * Serializable window settings holding an open flag and bounds; missing fields decode as closed
 * with no bounds.
 */
package ixlavik

import kotlinx.serialization.Serializable

@Serializable
data class StoredWindowSettingsWithOpenState(var open: Boolean = false, override var bounds: StoredWindowBounds? = null) : StoredWindowSettings
