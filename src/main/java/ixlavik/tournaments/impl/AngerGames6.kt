/*
 * Sets up the AG6 tournament: its descriptor, a rules factory, a point cost for each allowed ship
 * by name, and the checks and pickers that decide which charges a fit may load. The descriptor's
 * rulesFactory calls angerGames6Rules, which builds both rule sets from one EveData.
 * PackForBattleConfigAg6 and isChargeLegalAg6 accept or reject each charge. The ECM,
 * weapon-disruption, sensor-dampening and capacitor-transmitter checks decide whether a module may
 * go on a ship type. The forXAg6 functions choose one charge per weapon kind from a set of
 * candidates, returning null when nothing qualifies.
 */
package ixlavik.tournaments.impl

import eve.data.ChargeType
import eve.data.EveData
import eve.data.ModuleType
import eve.data.ShipType
import eve.data.typeid.isAmmo
import eve.data.typeid.isAutoTargetingMissile
import eve.data.typeid.isBomb
import eve.data.typeid.isDefenderMissile
import eve.data.typeid.isFrequencyCrystalAmmo
import eve.data.typeid.isHybridChargeAmmo
import eve.data.typeid.isInterdictionSphereLauncherProbe
import eve.data.typeid.isMissile
import eve.data.typeid.isProjectileAmmo
import eve.data.typeid.isWarpDisruptionScript
import eve.data.typeid.isEnergyWeapon
import eve.data.typeid.isHybridWeapon
import eve.data.typeid.isElitePirateFactionItem
import eve.data.typeid.isEmpireNavyFactionItem
import eve.data.typeid.isTech1Item
import eve.data.typeid.isTech2Item
import ixlavik.fitting.Fit
import ixlavik.tournaments.TournamentDescriptor
import ixlavik.tournaments.TournamentRules
import ixlavik.tournaments.ecmShips
import ixlavik.tournaments.isFocusedWarpScramblingScript
import ixlavik.tournaments.isStasisWebificationProbe
import ixlavik.tournaments.sensorDampeningShips
import ixlavik.tournaments.tech1LogiCruisers
import ixlavik.tournaments.weaponDisruptionShips
import ixlavik.ui.fiteditor.PackForBattleConfiguration
import ixlavik.ui.fiteditor.consistentMaxByOrNull
import ixlavik.ui.fiteditor.isElitePirateCrystalProperForShipType
import ixlavik.ui.fiteditor.isElitePirateHybridChargeProperForShipType
import ixlavik.ui.fiteditor.preferredMissile

/**
 * The rules are not built here: rulesFactory holds a lambda that builds them only when it is
 * handed an EveData.
 */
val AngerGames6: TournamentDescriptor = TournamentDescriptor(
    id = "ag6",
    name = "Anger Games 6",
    shortName = "AG6",
    rulesFactory = { eveData -> angerGames6Rules(eveData) },
    winner = "No Spaceships for Old Men",
)

/**
 * Builds the composition rules and the fitting rules from the same EveData, so both read the same
 * game data.
 */
internal fun angerGames6Rules(eveData: EveData): TournamentRules =
    TournamentRules(
        compositionRules = Ag6CompositionRules(eveData),
        fittingRules = Ag6FittingRules(eveData),
    )

/**
 * The point cost of each ship allowed in the tournament, by ship name.
 */
internal val ShipCostByNameAg6: Map<String, Int> = mapOf(
    "Enyo" to 7,
    "Harpy" to 7,
    "Hawk" to 7,
    "Ishkur" to 7,
    "Jaguar" to 7,
    "Retribution" to 7,
    "Vengeance" to 9,
    "Wolf" to 7,
    "Nergal" to 9,
    "Naga" to 23,
    "Oracle" to 23,
    "Talos" to 23,
    "Tornado" to 23,
    "Abaddon" to 41,
    "Apocalypse" to 38,
    "Armageddon" to 41,
    "Dominix" to 38,
    "Hyperion" to 41,
    "Maelstrom" to 38,
    "Megathron" to 38,
    "Praxis" to 38,
    "Raven" to 38,
    "Rokh" to 38,
    "Scorpion" to 41,
    "Tempest" to 38,
    "Typhoon" to 38,
    "Apocalypse Navy Issue" to 47,
    "Armageddon Navy Issue" to 47,
    "Dominix Navy Issue" to 47,
    "Megathron Navy Issue" to 47,
    "Raven Navy Issue" to 47,
    "Scorpion Navy Issue" to 47,
    "Tempest Fleet Issue" to 47,
    "Typhoon Fleet Issue" to 47,
    "Barghest" to 53,
    "Bhaalgorn" to 53,
    "Machariel" to 48,
    "Nightmare" to 53,
    "Rattlesnake" to 53,
    "Vindicator" to 53,
    "Leshak" to 53,
    "Panther" to 45,
    "Redeemer" to 45,
    "Sin" to 45,
    "Widow" to 51,
    "Brutix" to 27,
    "Cyclone" to 27,
    "Drake" to 27,
    "Ferox" to 27,
    "Gnosis" to 27,
    "Harbinger" to 27,
    "Hurricane" to 27,
    "Myrmidon" to 27,
    "Prophecy" to 27,
    "Drekavac" to 34,
    "Brutix Navy Issue" to 33,
    "Drake Navy Issue" to 33,
    "Harbinger Navy Issue" to 33,
    "Hurricane Fleet Issue" to 33,
    "Cyclone Fleet Issue" to 33,
    "Ferox Navy Issue" to 33,
    "Myrmidon Navy Issue" to 33,
    "Prophecy Navy Issue" to 33,
    "Alligator" to 35,
    "Khizriel" to 33,
    "Bifrost" to 12,
    "Magus" to 12,
    "Pontifex" to 12,
    "Stork" to 12,
    "Draugur" to 15,
    "Absolution" to 37,
    "Astarte" to 37,
    "Claymore" to 37,
    "Damnation" to 37,
    "Eos" to 42,
    "Nighthawk" to 37,
    "Sleipnir" to 37,
    "Vulture" to 37,
    "Anathema" to 3,
    "Buzzard" to 3,
    "Cheetah" to 3,
    "Helios" to 3,
    "Hydra" to 3,
    "Caracal" to 9,
    "Maller" to 10,
    "Moa" to 8,
    "Omen" to 8,
    "Rupture" to 8,
    "Stabber" to 8,
    "Thorax" to 8,
    "Vexor" to 10,
    "Vedmak" to 19,
    "Augoror Navy Issue" to 18,
    "Caracal Navy Issue" to 16,
    "Exequror Navy Issue" to 19,
    "Omen Navy Issue" to 16,
    "Osprey Navy Issue" to 16,
    "Scythe Fleet Issue" to 16,
    "Stabber Fleet Issue" to 16,
    "Vexor Navy Issue" to 16,
    "Ashimmu" to 19,
    "Cynabal" to 16,
    "Gila" to 21,
    "Orthrus" to 19,
    "Phantasm" to 19,
    "Stratios" to 19,
    "Vigilant" to 19,
    "Algos" to 5,
    "Catalyst" to 5,
    "Coercer" to 5,
    "Corax" to 5,
    "Cormorant" to 5,
    "Dragoon" to 5,
    "Sunesis" to 5,
    "Talwar" to 5,
    "Thrasher" to 5,
    "Hyena" to 12,
    "Keres" to 14,
    "Kitsune" to 12,
    "Sentinel" to 14,
    "Damavik" to 8,
    "Atron" to 4,
    "Breacher" to 4,
    "Condor" to 4,
    "Executioner" to 4,
    "Heron" to 4,
    "Imicus" to 4,
    "Incursus" to 4,
    "Kestrel" to 4,
    "Magnate" to 4,
    "Merlin" to 4,
    "Probe" to 4,
    "Rifter" to 4,
    "Slasher" to 4,
    "Tormentor" to 4,
    "Tristan" to 4,
    "Venture" to 4,
    "Metamorphosis" to 4,
    "Caldari Navy Hookbill" to 5,
    "Crucifier Navy Issue" to 7,
    "Federation Navy Comet" to 5,
    "Griffin Navy Issue" to 5,
    "Imperial Navy Slicer" to 5,
    "Maulus Navy Issue" to 5,
    "Republic Fleet Firetail" to 5,
    "Vigil Fleet Issue" to 5,
    "Astero" to 6,
    "Cruor" to 7,
    "Daredevil" to 6,
    "Dramiel" to 6,
    "Garmur" to 6,
    "Succubus" to 6,
    "Worm" to 8,
    "Cerberus" to 25,
    "Deimos" to 25,
    "Eagle" to 25,
    "Ishtar" to 25,
    "Muninn" to 25,
    "Sacrilege" to 25,
    "Vagabond" to 25,
    "Zealot" to 25,
    "Ikitursa" to 27,
    "Broadsword" to 22,
    "Devoter" to 22,
    "Onyx" to 22,
    "Phobos" to 22,
    "Ares" to 5,
    "Claw" to 5,
    "Crow" to 5,
    "Crusader" to 5,
    "Malediction" to 5,
    "Raptor" to 5,
    "Stiletto" to 5,
    "Taranis" to 5,
    "Eris" to 7,
    "Flycatcher" to 7,
    "Heretic" to 7,
    "Sabre" to 7,
    "Basilisk" to 33,
    "Guardian" to 33,
    "Oneiros" to 33,
    "Scimitar" to 33,
    "Zarmazd" to 38,
    "Deacon" to 13,
    "Kirin" to 13,
    "Scalpel" to 13,
    "Thalia" to 13,
    "Golem" to 47,
    "Kronos" to 47,
    "Paladin" to 47,
    "Vargur" to 47,
    "Catalyst Navy Issue" to 8,
    "Coercer Navy Issue" to 8,
    "Cormorant Navy Issue" to 8,
    "Thrasher Fleet Issue" to 8,
    "Mekubal" to 8,
    "Mamba" to 8,
    "Kikimora" to 10,
    "Punisher" to 6,
    "Arazu" to 28,
    "Curse" to 31,
    "Falcon" to 25,
    "Huginn" to 25,
    "Lachesis" to 28,
    "Pilgrim" to 28,
    "Rapier" to 25,
    "Rook" to 28,
    "Tiamat" to 25,
    "Ibis" to 1,
    "Impairor" to 1,
    "Reaper" to 1,
    "Velator" to 1,
    "Skybreaker" to 6,
    "Hound" to 5,
    "Manticore" to 5,
    "Nemesis" to 5,
    "Purifier" to 5,
    "Stormbringer" to 13,
    "Legion" to 30,
    "Loki" to 32,
    "Proteus" to 30,
    "Tengu" to 30,
    "Confessor" to 9,
    "Hecate" to 9,
    "Jackdaw" to 9,
    "Svipul" to 9,
    "Arbitrator" to 15,
    "Bellicose" to 8,
    "Blackbird" to 16,
    "Celestis" to 15,
    "Crucifier" to 9,
    "Griffin" to 6,
    "Maulus" to 8,
    "Vigil" to 6,
    "Badger" to 3,
    "Bestower" to 3,
    "Epithal" to 3,
    "Hoarder" to 3,
    "Iteron Mark V" to 3,
    "Kryos" to 3,
    "Mammoth" to 3,
    "Miasmos" to 3,
    "Nereus" to 3,
    "Primae" to 3,
    "Sigil" to 3,
    "Tayra" to 3,
    "Wreathe" to 3,
    "Rodiva" to 26,
    "Augoror" to 22,
    "Exequror" to 22,
    "Osprey" to 22,
    "Scythe" to 22,
    "Bantam" to 5,
    "Burst" to 5,
    "Inquisitor" to 5,
    "Navitas" to 5,
    "Thunderchild" to 35,
    "Magnate Navy Issue" to 5,
    "Heron Navy Issue" to 5,
    "Imicus Navy Issue" to 5,
    "Probe Fleet Issue" to 5,
)

/**
 * Answers, charge by charge, whether pack-for-battle may load it. Every method needs an EveData in
 * context, because the type checks read game data.
 */
internal val PackForBattleConfigAg6: PackForBattleConfiguration = object : PackForBattleConfiguration {
    context(EveData)
    // Scripts go through isChargeLegalAg6, so only the focused warp scrambling script passes among
    // warp disruption scripts. Any other script reaches that function's final branch and is
    // accepted.
    override fun script(chargeType: ChargeType): Boolean =
        isChargeLegalAg6(chargeType)

    context(EveData)
    // Reuses the general charge check, so among interdiction sphere launcher probes only the
    // stasis webification probe is accepted.
    override fun interdictionSphereLauncherProbe(chargeType: ChargeType): Boolean =
        isChargeLegalAg6(chargeType)

    context(EveData)
    // Branch order matters. Bombs, defenders and auto-targeting missiles are tested before Tech 2,
    // so a Tech 2 auto-targeting missile is judged only by isEmpireNavyFactionItem here.
    // isChargeLegalAg6 tests Tech 2 first and accepts it. After that, any Tech 2 charge passes.
    // Crystals and hybrid charges must be the elite pirate kind that suits the ship. Everything
    // else must be an elite pirate faction item.
    override fun ammo(shipType: ShipType, moduleType: ModuleType, chargeType: ChargeType): Boolean =
        if (chargeType.isBomb()) {
            true
        } else if (chargeType.isDefenderMissile()) {
            true
        } else if (chargeType.isAutoTargetingMissile()) {
            chargeType.isEmpireNavyFactionItem()
        } else if (chargeType.isTech2Item()) {
            true
        } else if (moduleType.isEnergyWeapon()) {
            isElitePirateCrystalProperForShipType(shipType, chargeType)
        } else if (moduleType.isHybridWeapon()) {
            isElitePirateHybridChargeProperForShipType(shipType, chargeType)
        } else {
            chargeType.isElitePirateFactionItem()
        }
}

/**
 * Checks only the ship and never the module. A ship passes if its group is logistics or its name
 * is in tech1LogiCruisers.
 */
internal fun EveData.isRemoteCapacitorTransmitterLegal(shipType: ShipType): Boolean =
    shipType.group == groups.logistics || shipType.name in tech1LogiCruisers

/**
 * Both conditions must hold: a Tech 2 ECM fails even on a listed ship, and a Tech 1 ECM fails on
 * any unlisted ship.
 */
internal fun EveData.isEcmLegalAg6(moduleType: ModuleType, shipType: ShipType): Boolean =
    moduleType.isTech1Item() && shipType.name in ecmShips

/**
 * Same rule as ECM, but the ship list is weaponDisruptionShips.
 */
internal fun EveData.isWeaponDisruptorLegalAg6(moduleType: ModuleType, shipType: ShipType): Boolean =
    moduleType.isTech1Item() && shipType.name in weaponDisruptionShips

/**
 * Same rule as ECM, but the ship list is sensorDampeningShips.
 */
internal fun EveData.isRemoteSensorDampenerLegalAg6(moduleType: ModuleType, shipType: ShipType): Boolean =
    moduleType.isTech1Item() && shipType.name in sensorDampeningShips

/**
 * A null charge, meaning nothing is loaded, is always legal. Otherwise the first matching branch
 * decides.
 */
internal fun EveData.isChargeLegalAg6(chargeType: ChargeType?): Boolean =
    if (chargeType == null) {
        true
    } else {
        if (chargeType.isWarpDisruptionScript()) {
            // Of all warp disruption scripts, only the focused warp scrambling one is allowed.
            chargeType.isFocusedWarpScramblingScript()
        } else if (chargeType.isInterdictionSphereLauncherProbe()) {
            // Of the probes for this launcher, only the stasis webification probe is allowed.
            chargeType.isStasisWebificationProbe()
        } else if (chargeType.isAmmo()) {
            // Tech 2 ammo is accepted before any later test. For example, a Tech 2 missile passes
            // here without the elite pirate faction test below.
            if (chargeType.isTech2Item()) {
                true
            } else if (chargeType.isBomb()) {
                true
            } else if (chargeType.isDefenderMissile()) {
                true
            } else if (chargeType.isAutoTargetingMissile()) {
                // Auto-targeting missiles that are not Tech 2 must be empire navy faction items.
                chargeType.isEmpireNavyFactionItem()
            } else if (
                chargeType.isMissile() ||
                chargeType.isProjectileAmmo() ||
                chargeType.isFrequencyCrystalAmmo() ||
                chargeType.isHybridChargeAmmo()
            ) {
                // The remaining missiles, projectile ammo, frequency crystals and hybrid charges
                // must be elite pirate faction items.
                chargeType.isElitePirateFactionItem()
            } else {
                // Ammo outside the listed kinds is not restricted.
                true
            }
        } else {
            // Charges that are neither scripts, these probes nor ammo are not restricted.
            true
        }
    }

/**
 * Picks a crystal for an energy turret. An advanced pulse laser crystal always wins, even over a
 * crystal with more damage. Otherwise it takes the highest totalDamage among the elite pirate
 * crystals that suit this ship.
 */
internal fun EveData.forEnergyTurretAg6(
    shipType: ShipType,
    crystals: Collection<ChargeType>,
): ChargeType? {
    // Scorch crystals are advanced pulse laser crystals; find the one with the greatest range bonus.
    val scorch = crystals.filter { it.group == groups.advancedPulseLaserCrystal }
        .maxByOrNull { it.attributeValueOrNull(attributes.weaponRangeMultiplier) ?: 0.0 }
    // Any advanced pulse laser crystal ends the search here. A crystal with no
    // weaponRangeMultiplier counts as 0.0 in the max.
    if (scorch != null) {
        return scorch
    }
    // This fallback runs only when no advanced pulse laser crystal was among the candidates. A
    // missing totalDamage counts as 0.0.
    return crystals
        .filter {
            isElitePirateCrystalProperForShipType(
                shipType,
                it,
            )
        }
        .consistentMaxByOrNull { it.totalDamage ?: 0.0 }
}

/**
 * Unlike the energy and projectile pickers, this one has no Tech 2 preference. It keeps only elite
 * pirate hybrid charges that suit the ship and takes the highest totalDamage.
 */
internal fun EveData.forHybridTurretAg6(
    shipType: ShipType,
    charges: Collection<ChargeType>,
): ChargeType? =
    charges.filter {
        isElitePirateHybridChargeProperForShipType(
            shipType,
            it,
        )
    }.consistentMaxByOrNull { it.totalDamage ?: 0.0 }

/**
 * Takes no ship type: the projectile choice does not depend on the hull.
 */
internal fun EveData.forProjectileTurretAg6(
    ammo: Collection<ChargeType>,
): ChargeType? {
    // Hail is all advanced-autocannon-ammo; find the one with the greatest damage.
    val hail = ammo.filter {
        it.group == groups.advancedAutocannonAmmo
    }.maxByOrNull { it.totalDamage ?: 0.0 }
    // Any advanced autocannon ammo ends the search, ahead of all faction ammo.
    if (hail != null) {
        return hail
    }
    // The fallback keeps only elite pirate faction ammo. It passes "Phased Plasma" as the tie
    // preference for ammo with equal damage.
    return ammo
        .filter { it.isElitePirateFactionItem() }
        .consistentMaxByOrNull(preferWhenEqual = "Phased Plasma") { it.totalDamage ?: 0.0 }
}

/**
 * Lets preferredMissile choose as usual for the fit and launcher, but only from elite pirate
 * faction missiles.
 */
internal fun EveData.forMissileLauncherAg6(
    fit: Fit,
    missileLauncher: ModuleType,
    missiles: Collection<ChargeType>,
): ChargeType? {
    // Filtering first means preferredMissile never sees Tech 1, Tech 2 or other faction missiles.
    val dreadGuristas = missiles.filter { it.isElitePirateFactionItem() }
    return preferredMissile(fit, missileLauncher, dreadGuristas)
}
