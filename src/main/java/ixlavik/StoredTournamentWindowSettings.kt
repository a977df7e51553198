/*
 * Serializable window settings holding a tournament id and bounds; defaults let either field be
 * missing when decoded.
 */
package ixlavik

import kotlinx.serialization.Serializable

@Serializable
data class StoredTournamentWindowSettings(
    var tournamentId: String? = null,
    override var bounds: StoredWindowBounds? = null
) : StoredWindowSettings
