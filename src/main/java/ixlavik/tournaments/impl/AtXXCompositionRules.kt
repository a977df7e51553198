/*
 * Sets the points-based composition rules for this tournament: ship costs come from the
 * ShipCostByName table with its names resolved to ship types, and costs add a duplicate penalty. A
 * composition's per-ship legality is built from three checks, combined with the imported and: the
 * base class checks, per-size-class caps with the standard logistics check, and a cap of one ship
 * drawn from nonBattleshipFlagships.
 */
package ixlavik.tournaments.impl

import eve.data.EveData
import eve.data.ShipType
import ixlavik.tournaments.BasicPointsCompositionRules
import ixlavik.tournaments.Composition
import ixlavik.tournaments.PointsCompositionRules
import ixlavik.tournaments.ShipSizeClass
import ixlavik.tournaments.and
import ixlavik.tournaments.marginalShipCostComputationWithDuplicatePenalty
import ixlavik.tournaments.shipLegalityByKind
import ixlavik.tournaments.shipLegalityBySizeClass
import ixlavik.tournaments.shipsCostWithDuplicatePenalty
import ixlavik.tournaments.standardLogiLegalityCheck

// -------------------------------------------------------------------------------------------------------------------------------------------

internal class AtXXCompositionRules(
    eveData: EveData,
) : BasicPointsCompositionRules(
    eveData,
    10,
    200,
    ShipCostByName.mapKeys { (name, _) -> eveData.shipType(name) },
) {

    // Prices the whole list through the shared duplicate-penalty helper, using the same type-keyed
    // table as marginalShipCostComputation.
    override fun shipsCost(shipTypes: List<ShipType>): List<Int> {
        return shipsCostWithDuplicatePenalty(shipTypes, shipCostByType)
    }

    override fun marginalShipCostComputation(usedShipTypes: List<ShipType>): PointsCompositionRules.MarginalShipCostComputation {
        return marginalShipCostComputationWithDuplicatePenalty(usedShipTypes, shipCostByType)
    }

    override fun compositionShipsLegality(composition: Composition): List<Boolean> {
        val basicShipLegality = super.compositionShipsLegality(composition)

        // Logistics cruisers are capped at 1, logistics frigates at 2, and every other size class
        // at 4.
        val sizeClassLegality = shipLegalityBySizeClass(eveData, composition, { sizeClass ->
            when (sizeClass) {
                ShipSizeClass.LOGI_CRUISER -> 1
                ShipSizeClass.LOGI_FRIGATE -> 2
                else                       -> 4
            }
        }, ::standardLogiLegalityCheck)

        // Ships whose names appear in nonBattleshipFlagships share one kind capped at 1, so a
        // second such ship is flagged. Every other ship falls under "other", whose cap is
        // Int.MAX_VALUE and so never binds.
        val atPrizeShipFlagshipLegality = shipLegalityByKind(eveData, composition, { entry ->
            val shipName = entry.shipType.name
            if (nonBattleshipFlagships.contains(shipName)) {
                "atShipFlagship"
            } else {
                "other"
            }
        }) { kind ->
            if (kind == "atShipFlagship") 1 else Int.MAX_VALUE
        }

        return basicShipLegality and sizeClassLegality and atPrizeShipFlagshipLegality
    }

}
