/*
 * Declares points-based composition rules: size and cost limits, the legal ships, per-ship costing
 * and a calculator for what one more ship would cost.
 */
package ixlavik.tournaments

import eve.data.ShipType

interface PointsCompositionRules : TournamentRules.CompositionRules {
    val maxCompositionSize: Int
    val maxCompositionCost: Int
    val legalShips: Collection<ShipType>

    fun shipsCost(shipTypes: List<ShipType>): List<Int>

    /**
     * The cost of each slot of the composition; empty slots and inactive ships cost 0.
     */
    fun shipsCost(composition: Composition): List<Int> {
        // Inactive ships and empty slots both map to null, so only active ships get costed, in
        // order; [A, null, B inactive, C] costs [A, C] and maps back to [a, 0, 0, c].
        val activeShipTypes = composition.ships.map { ship -> ship?.takeIf { it.active }?.shipType }
        // Relies on shipsCost returning exactly one cost per given type, in the same order.
        val costs = shipsCost(activeShipTypes.filterNotNull()).iterator()
        return activeShipTypes.map { if (it == null) 0 else costs.next() }
    }

    fun interface MarginalShipCostComputation {
        fun marginalCostOf(shipType: ShipType): Int
    }

    fun marginalShipCostComputation(usedShipTypes: List<ShipType>): MarginalShipCostComputation
}
