/*
 * Defines the rules for one tournament in a fitting tool: a descriptor whose rules factory builds
 * composition and fitting rules, a ship point-cost table keyed by ship name, flagship eligibility,
 * an allowlist of flagship modules, ship-list limits on some electronic warfare modules, charge
 * legality, and which ammo to pick per weapon type. Every rule function runs with `EveData` as
 * context or receiver, and that is how it reaches groups, attributes and races.
 * `PackForBattleConfig` uses `isChargeLegal` for scripts and probes but has its own test for ammo.
 * The ammo pickers narrow the candidates first, then take the highest one by range or damage.
 */
package ixlavik.tournaments.impl

import eve.data.ChargeType
import eve.data.EveData
import eve.data.ModuleType
import eve.data.ShipType
import eve.data.getRace
import eve.data.typeid.*
import ixlavik.fitting.Fit
import ixlavik.tournaments.*
import ixlavik.ui.fiteditor.*

val AllianceTournamentXX = TournamentDescriptor(
    "atxx",
    "Alliance Tournament XX",
    "ATXX",
    ::allianceTournamentXXRules,
    "The Tuskers Co."
)

// Point cost of each ship, by ship name
internal val ShipCostByName = mapOf(
    "Impairor" to 1,
    "Ibis" to 1,
    "Velator" to 1,
    "Reaper" to 1,
    "Executioner" to 4,
    "Tormentor" to 4,
    "Punisher" to 6,
    "Magnate" to 4,
    "Condor" to 4,
    "Kestrel" to 4,
    "Merlin" to 4,
    "Heron" to 4,
    "Atron" to 4,
    "Tristan" to 4,
    "Incursus" to 4,
    "Imicus" to 4,
    "Slasher" to 4,
    "Breacher" to 4,
    "Rifter" to 4,
    "Probe" to 4,
    "Inquisitor" to 3,
    "Bantam" to 3,
    "Navitas" to 3,
    "Burst" to 3,
    "Crucifier" to 8,
    "Griffin" to 7,
    "Maulus" to 7,
    "Vigil" to 6,
    "Imperial Navy Slicer" to 6,
    "Crucifier Navy Issue" to 6,
    "Caldari Navy Hookbill" to 6,
    "Griffin Navy Issue" to 6,
    "Federation Navy Comet" to 6,
    "Maulus Navy Issue" to 6,
    "Republic Fleet Firetail" to 6,
    "Vigil Fleet Issue" to 6,
    "Vengeance" to 9,
    "Retribution" to 9,
    "Hawk" to 9,
    "Harpy" to 9,
    "Ishkur" to 9,
    "Enyo" to 9,
    "Wolf" to 9,
    "Jaguar" to 9,
    "Anathema" to 4,
    "Buzzard" to 4,
    "Helios" to 4,
    "Cheetah" to 4,
    "Purifier" to 7,
    "Manticore" to 7,
    "Nemesis" to 7,
    "Hound" to 7,
    "Sentinel" to 14,
    "Kitsune" to 11,
    "Keres" to 14,
    "Hyena" to 11,
    "Crusader" to 6,
    "Malediction" to 6,
    "Crow" to 6,
    "Raptor" to 6,
    "Taranis" to 6,
    "Ares" to 6,
    "Claw" to 6,
    "Stiletto" to 6,
    "Deacon" to 10,
    "Kirin" to 10,
    "Thalia" to 10,
    "Scalpel" to 10,
    "Coercer" to 5,
    "Dragoon" to 5,
    "Cormorant" to 5,
    "Corax" to 5,
    "Catalyst" to 5,
    "Algos" to 5,
    "Thrasher" to 5,
    "Talwar" to 5,
    "Pontifex" to 12,
    "Stork" to 12,
    "Magus" to 12,
    "Bifrost" to 12,
    "Heretic" to 9,
    "Flycatcher" to 9,
    "Eris" to 9,
    "Sabre" to 9,
    "Confessor" to 10,
    "Jackdaw" to 11,
    "Hecate" to 10,
    "Svipul" to 10,
    "Arbitrator" to 14,
    "Blackbird" to 16,
    "Celestis" to 15,
    "Bellicose" to 10,
    "Augoror" to 20,
    "Osprey" to 20,
    "Exequror" to 20,
    "Scythe" to 20,
    "Maller" to 10,
    "Omen" to 9,
    "Moa" to 9,
    "Caracal" to 10,
    "Vexor" to 10,
    "Thorax" to 9,
    "Stabber" to 9,
    "Rupture" to 9,
    "Augoror Navy Issue" to 20,
    "Omen Navy Issue" to 16,
    "Caracal Navy Issue" to 16,
    "Osprey Navy Issue" to 16,
    "Exequror Navy Issue" to 20,
    "Vexor Navy Issue" to 16,
    "Scythe Fleet Issue" to 16,
    "Stabber Fleet Issue" to 16,
    "Zealot" to 26,
    "Sacrilege" to 26,
    "Eagle" to 26,
    "Cerberus" to 26,
    "Ishtar" to 26,
    "Deimos" to 26,
    "Vagabond" to 26,
    "Muninn" to 26,
    "Devoter" to 24,
    "Onyx" to 24,
    "Phobos" to 24,
    "Broadsword" to 24,
    "Guardian" to 32,
    "Basilisk" to 32,
    "Oneiros" to 32,
    "Scimitar" to 32,
    "Curse" to 30,
    "Pilgrim" to 27,
    "Falcon" to 28,
    "Rook" to 28,
    "Arazu" to 28,
    "Lachesis" to 28,
    "Huginn" to 27,
    "Rapier" to 27,
    "Legion" to 31,
    "Tengu" to 31,
    "Proteus" to 31,
    "Loki" to 32,
    "Oracle" to 22,
    "Naga" to 22,
    "Talos" to 22,
    "Tornado" to 22,
    "Prophecy" to 28,
    "Harbinger" to 28,
    "Drake" to 28,
    "Ferox" to 28,
    "Brutix" to 28,
    "Myrmidon" to 28,
    "Hurricane" to 28,
    "Cyclone" to 28,
    "Harbinger Navy Issue" to 30,
    "Drake Navy Issue" to 30,
    "Brutix Navy Issue" to 30,
    "Hurricane Fleet Issue" to 30,
    "Damnation" to 36,
    "Absolution" to 36,
    "Vulture" to 36,
    "Nighthawk" to 36,
    "Astarte" to 36,
    "Eos" to 36,
    "Claymore" to 36,
    "Sleipnir" to 36,
    "Abaddon" to 39,
    "Apocalypse" to 39,
    "Armageddon" to 39,
    "Scorpion" to 39,
    "Raven" to 39,
    "Rokh" to 39,
    "Hyperion" to 39,
    "Megathron" to 39,
    "Dominix" to 39,
    "Tempest" to 39,
    "Typhoon" to 39,
    "Maelstrom" to 39,
    "Praxis" to 39,
    "Apocalypse Navy Issue" to 42,
    "Armageddon Navy Issue" to 44,
    "Scorpion Navy Issue" to 45,
    "Raven Navy Issue" to 42,
    "Megathron Navy Issue" to 42,
    "Dominix Navy Issue" to 45,
    "Tempest Fleet Issue" to 42,
    "Typhoon Fleet Issue" to 45,
    "Redeemer" to 43,
    "Widow" to 50,
    "Sin" to 43,
    "Panther" to 43,
    "Paladin" to 48,
    "Golem" to 48,
    "Kronos" to 48,
    "Vargur" to 48,
    "Bestower" to 3,
    "Sigil" to 3,
    "Badger" to 3,
    "Tayra" to 3,
    "Nereus" to 3,
    "Kryos" to 3,
    "Epithal" to 3,
    "Miasmos" to 3,
    "Iteron Mark V" to 3,
    "Hoarder" to 3,
    "Mammoth" to 3,
    "Wreathe" to 3,
    "Dramiel" to 8,
    "Cruor" to 9,
    "Worm" to 10,
    "Garmur" to 8,
    "Succubus" to 8,
    "Astero" to 8,
    "Daredevil" to 8,
    "Cynabal" to 15,
    "Ashimmu" to 18,
    "Gila" to 25,
    "Orthrus" to 19,
    "Phantasm" to 18,
    "Stratios" to 18,
    "Vigilant" to 18,
    "Machariel" to 47,
    "Bhaalgorn" to 53,
    "Rattlesnake" to 52,
    "Barghest" to 54,
    "Nightmare" to 51,
    "Vindicator" to 50,
    "Gnosis" to 28,
    "Sunesis" to 5,
    "Thunderchild" to 37,
    "Stormbringer" to 14,
    "Skybreaker" to 5,
    "Leshak" to 54,
    "Zarmazd" to 34,
    "Drekavac" to 34,
    "Ikitursa" to 28,
    "Rodiva" to 24,
    "Draugur" to 15,
    "Vedmak" to 19,
    "Kikimora" to 14,
    "Nergal" to 11,
    "Damavik" to 10,
    "Echo" to 2,
    "Hematos" to 2,
    "Immolator" to 2,
    "Taipan" to 2,
    "Violator" to 2,
    "Magnate Navy Issue" to 6,
    "Heron Navy Issue" to 6,
    "Imicus Navy Issue" to 6,
    "Probe Fleet Issue" to 6,
    "Thrasher Fleet Issue" to 11,
    "Cormorant Navy Issue" to 11,
    "Coercer Navy Issue" to 11,
    "Catalyst Navy Issue" to 11,
    "Cyclone Fleet Issue" to 32,
    "Ferox Navy Issue" to 30,
    "Prophecy Navy Issue" to 30,
    "Myrmidon Navy Issue" to 30,
    "Metamorphosis" to 5,
    "Khizriel" to 35,
    "Alligator" to 36,
    "Mamba" to 14,
    "Mekubal" to 14,
    "Squall" to 4,
    "Deluge" to 10,
    "Geri" to 32,
    "Bestla" to 47,
    "Laelaps" to 50,
    "Raiju" to 37,
    "Shapash" to 33,
    "Cybele" to 48,
)

// Ships that may be a flagship even though they are not battleships
internal val nonBattleshipFlagships = setOf("Geri", "Bestla", "Laelaps", "Raiju", "Shapash", "Cybele")

/**
 * Decides which charges may be packed with a fit: scripts and interdiction probes use
 * `isChargeLegal`, so they follow the same rule as a loaded charge, while ammo is judged by the
 * ship, module and charge together.
 */
internal val PackForBattleConfig = object : PackForBattleConfiguration {
    context(EveData)
    override fun script(chargeType: ChargeType) = isChargeLegal(chargeType)

    context(EveData)
    override fun interdictionSphereLauncherProbe(chargeType: ChargeType) = isChargeLegal(chargeType)

    context(EveData)
    // The branches are tried in order, so a bomb, defender missile or Tech 2 charge is accepted
    // before the hybrid check runs. For example, a Tech 2 hybrid charge returns true at the Tech 2
    // branch and never reaches `isEmpireFactionHybridChargeProperForShipType`. Non-hybrid weapons
    // accept only empire navy faction charges.
    override fun ammo(shipType: ShipType, moduleType: ModuleType, chargeType: ChargeType) = when {
        chargeType.isBomb() -> true
        chargeType.isDefenderMissile() -> true
        chargeType.isTech2Item() -> true
        // Hybrid charges depend on the ship as well as the charge, so this branch passes
        // `shipType` on instead of applying the plain navy-faction test used below.
        moduleType.isHybridWeapon() -> isEmpireFactionHybridChargeProperForShipType(shipType, chargeType)
        else -> chargeType.isEmpireNavyFactionItem()
    }
}

/**
 * Both rule sets get the same `eveData` instance, so composition and fitting checks read the same
 * game data.
 */
internal fun allianceTournamentXXRules(eveData: EveData) = TournamentRules(
    AtXXCompositionRules(eveData),
    AtXXFittingRules(eveData)
)

context(EveData)
/**
 * The name lists are checked before the battleship test. "Geri" returns true even though it is not
 * a battleship, and "Widow" returns false without reaching `isBattleship`. Any other name, such as
 * "Raven", gets whatever `isBattleship` returns.
 */
internal fun canBeFlagship(shipType: ShipType): Boolean = when (shipType.name) {
    in nonBattleshipFlagships -> true
    "Widow" -> false
    else -> isBattleship(shipType)
}

context(EveData)
/**
 * Works as an allowlist: any module type not matched by one of the branches falls through to
 * false.
 */
internal fun isModuleLegalOnFlagship(moduleType: ModuleType) = when {
    // A mutated module is rejected here first, even when its type would match one of the allowed
    // categories below, because `when` stops at the first true condition.
    moduleType.mutation != null -> false
    moduleType.isTurretOrVortonProjector() -> true
    moduleType.isMissileLauncher() -> true

    moduleType.isStasisWebifier() -> true
    moduleType.isStasisGrappler() -> true
    moduleType.isSmartbomb() -> true

    moduleType.isPropulsionModule() -> true

    moduleType.isWarpScrambler() -> true
    moduleType.isTargetPainter() -> true
    moduleType.isSensorBooster() -> true
    moduleType.isSignalAmplifier() -> true

    moduleType.isNanofiberInternalStructure() -> true
    moduleType.isOverdrive() -> true
    moduleType.isInertialStabilizer() -> true

    moduleType.isBallisticControlSystem() -> true
    moduleType.isMissileGuidanceComputer() -> true
    moduleType.isMissileGuidanceEnhancer() -> true
    moduleType.isVortonTuningSystem() -> true

    moduleType.isGyrostabilizer() -> true
    moduleType.isMagneticFieldStabilizer() -> true
    moduleType.isHeatSink() -> true
    moduleType.isEntropicRadiationSink() -> true

    moduleType.isTrackingComputer() -> true
    moduleType.isTrackingEnhancer() -> true
    moduleType.isDroneDamageAmplifier() -> true
    moduleType.isDroneLinkAugmentor() -> true
    moduleType.isDroneNavigationComputer() -> true
    moduleType.isOmnidirectionalTrackingLink() -> true
    moduleType.isOmnidirectionalTrackingEnhancer() -> true
    moduleType.isArmorPlate() -> true
    moduleType.isShieldExtender() -> true
    moduleType.isDamageControl() -> true

    moduleType.isShieldBooster(true) -> true
    moduleType.isArmorRepairer(true) -> true

    else -> false
}

context(EveData)
/**
 * Both conditions must hold: the module must be Tech 1, and the ship's name must be in `ecmShips`.
 * A Tech 1 module on a ship missing from that set returns false.
 */
internal fun isEcmLegal(moduleType: ModuleType, shipType: ShipType): Boolean {
    return moduleType.isTech1Item() && ecmShips.contains(shipType.name)
}

context(EveData)
/**
 * Same pattern as the ECM check: the module must be Tech 1 and the ship name must be in
 * `weaponDisruptionShips`.
 */
internal fun isWeaponDisruptorLegal(moduleType: ModuleType, shipType: ShipType): Boolean {
    return moduleType.isTech1Item() && weaponDisruptionShips.contains(shipType.name)
}

context(EveData)
/**
 * Same pattern again, using `sensorDampeningShips` as the allowed ship-name set.
 */
internal fun isRemoteSensorDampenerLegal(moduleType: ModuleType, shipType: ShipType): Boolean {
    return moduleType.isTech1Item() && sensorDampeningShips.contains(shipType.name)
}

context(EveData)
/**
 * A null charge means nothing is loaded, so it is allowed. Any charge that is not a warp
 * disruption script, an interdiction probe or ammo is also allowed, by the final branch.
 */
internal fun isChargeLegal(chargeType: ChargeType?) = when {
    chargeType == null -> true
    chargeType.isWarpDisruptionScript() -> true
    // Among interdiction sphere launcher probes, only stasis webification probes pass; every other
    // probe of this kind returns false.
    chargeType.isInterdictionSphereLauncherProbe() -> chargeType.isStasisWebificationProbe()
    // Inside ammo, Tech 2 charges, bombs and defender missiles are always accepted before any
    // faction check. For example, a Tech 2 missile returns true here and never reaches the missile
    // branch. Missiles, projectile, crystal and hybrid ammo must otherwise be empire navy faction
    // items, and any other ammo kind passes.
    chargeType.isAmmo() -> when {
        chargeType.isTech2Item() -> true
        chargeType.isBomb() -> true
        chargeType.isDefenderMissile() -> true
        chargeType.isAutoTargetingMissile() -> chargeType.isEmpireNavyFactionItem()

        chargeType.isMissile() -> chargeType.isEmpireNavyFactionItem()
        chargeType.isProjectileAmmo() -> chargeType.isEmpireNavyFactionItem()
        chargeType.isFrequencyCrystalAmmo() -> chargeType.isEmpireNavyFactionItem()
        chargeType.isHybridChargeAmmo() -> chargeType.isEmpireNavyFactionItem()

        else -> true
    }
    else -> true
}

/**
 * Returns null only when there is no crystal in the advanced pulse laser group and no empire navy
 * faction crystal.
 */
internal fun EveData.forEnergyTurret(crystals: Collection<ChargeType>): ChargeType? {
    // special scorch crystals and navy crystals are preferred
    val scorch = crystals.filter { it.group == groups.advancedPulseLaserCrystal }
        .maxByOrNull { it.attributeValueOrNull(attributes.weaponRangeMultiplier) ?: 0.0 }
    // Stops here so that navy crystals are never weighed against the advanced group, even if they
    // deal more damage.
    if (scorch != null) return scorch

    // Only empire navy faction crystals are considered, ranked by total damage. A missing total
    // damage value counts as 0.0.
    return crystals.filter { it.isEmpireNavyFactionItem() }.consistentMaxByOrNull { it.totalDamage ?: 0.0 }
}

context(EveData)
/**
 * The race is looked up from the ship's sensor type, not from the ship itself. A Caldari sensor
 * type gives "Caldari Navy", and every other race gives "Federation Navy".
 */
private fun preferredFactionHybridChargeForShip(type: ShipType): String = when {
    getRace(type.targeting.sensors.type) == races.caldari -> "Caldari Navy"
    else -> "Federation Navy"
}

/**
 * Picks the empire navy faction charge with the highest total damage. The faction string chosen
 * for this ship is passed as the first argument to `consistentMaxByOrNull`.
 */
internal fun EveData.forHybridTurret(shipType: ShipType, charges: Collection<ChargeType>): ChargeType? {
    // Navy charges are preferred
    return charges.filter { it.isEmpireNavyFactionItem() }.consistentMaxByOrNull(
        preferredFactionHybridChargeForShip(shipType)
    ) { it.totalDamage ?: 0.0 }
}

/**
 * Ammo in the advanced autocannon group is taken first, by highest total damage. Failing that,
 * empire navy faction ammo is ranked by damage, with "Phased Plasma" passed as the first argument
 * to `consistentMaxByOrNull`.
 */
internal fun EveData.forProjectileTurret(ammo: Collection<ChargeType>): ChargeType? {
    // special advanced ammo and navy ammo are preferred
    val hail = ammo
        .filter { it.group == groups.advancedAutocannonAmmo }
        .maxByOrNull { it.totalDamage ?: 0.0 }
    // Returns right away so that navy ammo is only considered when no advanced autocannon ammo is
    // present.
    if (hail != null) return hail

    return ammo.filter { it.isEmpireNavyFactionItem() }.consistentMaxByOrNull(
        "Phased Plasma"
    ) { it.totalDamage ?: 0.0 }
}

/**
 * The filtered list holds every empire navy faction missile, not only one faction's. The list may
 * be empty, and it is still passed on. The final choice is made by `preferredMissile`, which also
 * gets the fit and the launcher.
 */
internal fun EveData.forMissileLauncher(fit: Fit, missileLauncher: ModuleType, missiles: Collection<ChargeType>): ChargeType? {
    // Navy missiles are preferred, not T2
    val caldariNavy = missiles.filter { it.isEmpireNavyFactionItem() }
    return preferredMissile(fit, missileLauncher, caldariNavy)
}
