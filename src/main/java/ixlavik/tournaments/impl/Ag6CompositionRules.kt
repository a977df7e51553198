/*
 * Points composition rules with at most 10 ships and a cost cap of 200, with ShipCostByNameAg6
 * re-keyed from ship names to ship types.
 */
package ixlavik.tournaments.impl

import eve.data.EveData
import ixlavik.tournaments.BasicPointsCompositionRules

internal class Ag6CompositionRules(eveData: EveData) : BasicPointsCompositionRules(
    eveData,
    10,
    200,
    ShipCostByNameAg6.mapKeys { (name, _) -> eveData.shipType(name) },
)
