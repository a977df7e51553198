/*
 * Holds one mutable, serializable resolution setting that defaults to 500.0 when missing.
 */
package ixlavik

import kotlinx.serialization.Serializable

@Serializable
data class StoredLockTimeGraphSettings(var virtualFitScanResolution: Double = 500.0)
