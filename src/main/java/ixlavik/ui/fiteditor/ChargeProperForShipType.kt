/*
 * Predicates that decide whether a faction charge suits a ship by testing whether the charge's
 * name contains a faction string picked from the ship. Each first requires the charge to be of the
 * matching faction tier. The hybrid checks pick the string by race, Caldari versus any other race.
 * The empire check uses the ship type's race, while the elite pirate check uses the race of the
 * ship's targeting sensor type. The crystal check picks by whether the ship's name is one of three
 * listed hulls.
 */
package ixlavik.ui.fiteditor

import eve.data.ChargeType
import eve.data.EveData
import eve.data.ShipType
import eve.data.race
import eve.data.typeid.isElitePirateFactionItem
import eve.data.typeid.isEmpireNavyFactionItem

context(EveData)
fun isEmpireFactionHybridChargeProperForShipType(
    shipType: ShipType,
    chargeType: ChargeType
): Boolean =
    chargeType.isEmpireNavyFactionItem() && chargeType.name.contains(
        if (shipType.race == races.caldari) "Caldari Navy" else "Federation Navy"
    )

context(EveData)
fun isElitePirateHybridChargeProperForShipType(
    shipType: ShipType,
    chargeType: ChargeType
): Boolean =
    chargeType.isElitePirateFactionItem() && chargeType.name.contains(
        if (shipType.targeting.sensors.type.race == races.caldari) "Dread Guristas" else "Guardian"
    )

context(EveData)
fun isElitePirateCrystalProperForShipType(
    shipType: ShipType,
    chargeType: ChargeType
): Boolean =
    chargeType.isElitePirateFactionItem() && chargeType.name.contains(
        if (shipType.name in setOf(
                "Cruor",
                "Ashimmu",
                "Bhaalgorn"
            )
        ) "Dark Blood" else "True Sanshas"
    )
