/*
 * Declares draft composition rules as ordered positions, each with name, prefix, points and
 * allowed ship types, plus one overall set of legal types.
 */
package ixlavik.tournaments

import eve.data.ShipType

interface DraftCompositionRules : TournamentRules.CompositionRules {
    data class ShipPosition(
        val name: String,
        val prefix: String,
        val points: Int,
        val legalShipTypes: Set<ShipType>
    )

    val positions: List<ShipPosition>

    val allLegalShipTypes: Set<ShipType>
}
