/*
 * Cost helpers for points rules, one with a flat price per ship type and one where repeats of a
 * type cost more.
 */
package ixlavik.tournaments

import eve.data.ShipType

/**
 * A type missing from the map costs 0.
 */
fun regularMarginalShipCostComputation(shipCostByType: Map<ShipType, Int>) =
    PointsCompositionRules.MarginalShipCostComputation { shipCostByType[it] ?: 0 }

// Each further ship of an already used type costs 2 points more than the previous one
fun shipsCostWithDuplicatePenalty(
    shipTypes: List<ShipType?>,
    shipCostByType: Map<ShipType, Int>): List<Int>
{
    val countByShipType = mutableMapOf<ShipType, Int>()

    // The count grows as the list is walked, so order decides which copy pays more: three ships of
    // one type with base 10 cost 10, 12 and 14, while nulls cost 0 and are not counted.
    return shipTypes.map { shipType ->
        shipType?.let {
            val regularCost = shipCostByType[it] ?: 0
            val currentCount = countByShipType[it] ?: 0
            countByShipType[it] = currentCount + 1
            regularCost + 2 * currentCount
        } ?: 0
    }
}

fun marginalShipCostComputationWithDuplicatePenalty(
    usedShipTypes: List<ShipType>,
    shipCostByType: Map<ShipType, Int>
): PointsCompositionRules.MarginalShipCostComputation {
    // Counts are taken once, so the computation reflects the used list as it was at creation.
    val amountByType = usedShipTypes.groupingBy { it }.eachCount()

    return PointsCompositionRules.MarginalShipCostComputation { shipType ->
        shipCostByType[shipType]?.let { regularCost ->
            val currentShipTypeAmount = amountByType[shipType] ?: 0

            // A type already used twice with base 10 costs 14 next, matching the third ship in
            // shipsCostWithDuplicatePenalty; a type missing from the map costs 0 with no penalty.
            regularCost + 2 * currentShipTypeAmount
        } ?: 0
    }
}
