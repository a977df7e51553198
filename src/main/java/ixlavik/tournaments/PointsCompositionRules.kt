package ixlavik.tournaments

import eve.data.ShipType

interface PointsCompositionRules : TournamentRules.CompositionRules {
    val maxCompositionSize: Int
    val maxCompositionCost: Int
    val legalShips: Collection<ShipType>

    /**
     * The cost of adding one more ship of a type to the ships already used.
     */
    fun interface MarginalShipCostComputation {
        fun marginalCostOf(shipType: ShipType): Int
    }

    fun marginalShipCostComputation(usedShipTypes: List<ShipType>): MarginalShipCostComputation
}
