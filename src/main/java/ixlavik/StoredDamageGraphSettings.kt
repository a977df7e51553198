/*
 * Holds the damage graph options as one serializable record; a field missing from stored data
 * decodes to the default given here.
 */
package ixlavik

import kotlinx.serialization.Serializable
import ixlavik.ui.graphs.AmmoSelection

/**
 * The fields are var, so a loaded instance can be changed in place.
 */
@Serializable
data class StoredDamageGraphSettings(
    var showVolley: Boolean = false,
    var includeDrones: Boolean = true,
    var includeWreckingShots: Boolean = false,
    @Serializable(with = AmmoSelectionSerializer::class)
    var ammoSelection: AmmoSelection = AmmoSelection.CurrentlyLoaded,
    var vtSigRadius: Double = 200.0,
    var vtMaxVelocity: Double = 500.0
)
