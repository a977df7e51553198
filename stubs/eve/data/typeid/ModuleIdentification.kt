// Replacement for the game data library (eve.data.typeid): identification of item types by kind.
package eve.data.typeid

import eve.data.ChargeType
import eve.data.DroneType
import eve.data.EveData
import eve.data.EveItemType
import eve.data.ImplantType
import eve.data.ModuleType
import eve.data.SensorType

/*
 * Each predicate is an extension of EveData taking the item type; where callers need them, the same
 * predicate is also offered as a plain function of (EveData, type) and, with EveData in context, as
 * an extension function or property of the type.
 */

private const val ENERGY_WEAPON = 53
private const val PROJECTILE_WEAPON = 55
private const val HYBRID_WEAPON = 74
private const val PRECURSOR_WEAPON = 1986
private const val VORTON_PROJECTOR = 4060
private const val BOMB_LAUNCHER = 862
private const val BREACHER_POD_LAUNCHER = 4807
private const val INTERDICTION_SPHERE_LAUNCHER = 589
private const val SMARTBOMB = 72
private const val BURST_JAMMER = 80
private const val ECM = 201
private const val WEAPON_DISRUPTOR = 291
private const val REMOTE_SENSOR_DAMPENER = 208
private const val REMOTE_TRACKING_COMPUTER = 209
private const val REMOTE_SENSOR_BOOSTER = 290
private const val TARGET_PAINTER = 379
private const val STASIS_WEB = 65
private const val STASIS_GRAPPLER = 1672
private const val WARP_SCRAMBLER = 52
private const val WARP_DISRUPT_FIELD_GENERATOR = 899
private const val MICRO_JUMP_DRIVE = 1533
private const val MICRO_JUMP_FIELD_GENERATOR = 4117
private const val PROPULSION_MODULE = 46
private const val CLOAKING_DEVICE = 330
private const val CYNOSURAL_FIELD_GENERATOR = 658
private const val JUMP_PORTAL_GENERATOR = 590
private const val INTERDICTION_NULLIFIER = 1563
private const val WARP_CORE_STABILIZER = 315
private const val CARGO_SCANNER = 48
private const val SURVEY_SCANNER = 49
private const val PASSIVE_TARGETING_SYSTEM = 1154
private const val AUTO_TARGETING_SYSTEM = 96
private const val SIGNATURE_SUPPRESSOR = 4128
private const val ASSAULT_DAMAGE_CONTROL = 1699
private const val EMERGENCY_HULL_ENERGIZER = 4174
private const val DATA_MINER = 538
private const val SALVAGER = 1122
private const val COMMAND_BURST = 1770
private const val COMMAND_PROCESSOR = 1236
private const val SIEGE_MODULE = 515
private const val REMOTE_CAPACITOR_TRANSMITTER = 67
private const val REMOTE_HULL_REPAIRER = 585
private const val HULL_REPAIRER = 63
private const val SHIELD_BOOSTER = 40
private const val ANCILLARY_SHIELD_BOOSTER = 1156
private const val SHIELD_EXTENDER = 38
private const val SHIELD_HARDENER = 77
private const val SHIELD_RESISTANCE_AMPLIFIER = 295
private const val SHIELD_RECHARGER = 39
private const val SHIELD_POWER_RELAY = 57
private const val SHIELD_FLUX_COIL = 770
private const val SHIELD_RIG = 774
private const val ARMOR_REPAIRER = 62
private const val ANCILLARY_ARMOR_REPAIRER = 1199
private const val ARMOR_PLATE = 329
private const val ARMOR_HARDENER = 328
private const val ENERGIZED_ARMOR_MEMBRANE = 326
private const val ARMOR_COATING = 98
private const val REACTIVE_ARMOR_HARDENER = 1150
private const val ARMOR_RIG = 773
private const val CAPACITOR_BOOSTER = 76
private const val DAMAGE_CONTROL = 60
private const val GYROSTABILIZER = 59
private const val HEAT_SINK = 205
private const val MAGNETIC_FIELD_STABILIZER = 302
private const val BALLISTIC_CONTROL_SYSTEM = 367
private const val ENTROPIC_RADIATION_SINK = 1988
private const val VORTON_TUNING_SYSTEM = 4062
private const val DRONE_DAMAGE_AMPLIFIER = 645
private const val TRACKING_COMPUTER = 213
private const val TRACKING_ENHANCER = 211
private const val MISSILE_GUIDANCE_COMPUTER = 1396
private const val MISSILE_GUIDANCE_ENHANCER = 1395
private const val DRONE_LINK_AUGMENTOR = 633
private const val DRONE_NAVIGATION_COMPUTER = 644
private const val OMNIDIRECTIONAL_TRACKING_LINK = 1213
private const val OMNIDIRECTIONAL_TRACKING_ENHANCER = 1292
private const val SENSOR_BOOSTER = 212
private const val SIGNAL_AMPLIFIER = 210
private const val NANOFIBER_INTERNAL_STRUCTURE = 763
private const val OVERDRIVE_INJECTOR = 764
private const val INERTIAL_STABILIZER = 762
private const val BOMB = 90
private const val CAP_BOOSTER_CHARGE = 87
private const val COMMAND_BURST_CHARGE = 1769
private const val SCANNER_PROBE = 479
private const val INTERDICTION_PROBE = 548
private const val WARP_DISRUPTION_SCRIPT = 908
private const val COMBAT_DRONE = 100
private const val EWAR_DRONE = 639
private const val STASIS_WEBIFYING_DRONE = 641
private const val ENERGY_NEUTRALIZER_DRONE = 544
private const val LOGISTIC_DRONE = 640

private val MISSILE_LAUNCHERS = setOf(506, 507, 508, 509, 510, 511, 524, 771, 812, 1245, 1673, 1674)
private val REMOTE_ARMOR_REPAIRERS = setOf(325, 1698, 2008)
private val REMOTE_SHIELD_BOOSTERS = setOf(41, 1697)
private val PROJECTILE_AMMO = setOf(83, 373, 377)
private val HYBRID_AMMO = setOf(85, 375, 376)
private val FREQUENCY_CRYSTALS = setOf(86, 372, 374)
private val MISSILES = setOf(89, 384, 385, 386, 387, 394, 395, 396, 772)
private val OTHER_AMMO = setOf(1987, 4061)
private val EMPIRE_NAVY_NAMES = listOf("Caldari Navy", "Federation Navy", "Imperial Navy", "Republic Fleet", "Navy Issue", "Fleet Issue")
private val ELITE_PIRATE_PREFIXES = listOf("Dread Guristas", "True Sansha", "Dark Blood", "Shadow Serpentis", "Domination", "Arch Angel", "Guardian")
private val PIRATE_PREFIXES = listOf("Guristas", "Sansha", "Blood", "Serpentis", "Angel")

private const val NANITE_REPAIR_PASTE = 28668

/** The sensor type an ECM module is strongest against, or null for multispectral ECM. */
fun EveData.ecmSensorType(moduleType: ModuleType): SensorType? {
    val strengths = SensorType.entries.associateWith { moduleType.attributeValueOrNull(attributes.ecmStrength[it]) ?: 0.0 }
    val max = strengths.values.max()
    return strengths.filterValues { it == max }.keys.singleOrNull()
}

fun EveData.naniteRepairPaste(): ChargeType = itemType(NANITE_REPAIR_PASTE) as ChargeType

fun EveData.isTurret(moduleType: ModuleType): Boolean = moduleType.takesTurretHardpoint

fun EveData.isEnergyWeapon(moduleType: ModuleType): Boolean = moduleType.groupId == ENERGY_WEAPON

context(EveData)
@JvmName("isEnergyWeaponCtx")
fun ModuleType.isEnergyWeapon(): Boolean = isEnergyWeapon(this)

context(EveData)
val ModuleType.isEnergyWeapon: Boolean
    @JvmName("isEnergyWeaponProp") get() = isEnergyWeapon(this)

fun EveData.isProjectileWeapon(moduleType: ModuleType): Boolean = moduleType.groupId == PROJECTILE_WEAPON

@JvmName("isProjectileWeaponOf")
fun isProjectileWeapon(eveData: EveData, moduleType: ModuleType): Boolean = eveData.isProjectileWeapon(moduleType)

context(EveData)
val ModuleType.isProjectileWeapon: Boolean
    @JvmName("isProjectileWeaponProp") get() = isProjectileWeapon(this)

fun EveData.isHybridWeapon(moduleType: ModuleType): Boolean = moduleType.groupId == HYBRID_WEAPON

context(EveData)
@JvmName("isHybridWeaponCtx")
fun ModuleType.isHybridWeapon(): Boolean = isHybridWeapon(this)

context(EveData)
val ModuleType.isHybridWeapon: Boolean
    @JvmName("isHybridWeaponProp") get() = isHybridWeapon(this)

fun EveData.isEntropicDisintegrator(moduleType: ModuleType): Boolean = moduleType.groupId == PRECURSOR_WEAPON

context(EveData)
val ModuleType.isEntropicDisintegrator: Boolean
    @JvmName("isEntropicDisintegratorProp") get() = isEntropicDisintegrator(this)

fun EveData.isVortonProjector(moduleType: ModuleType): Boolean = moduleType.groupId == VORTON_PROJECTOR

context(EveData)
val ModuleType.isVortonProjector: Boolean
    @JvmName("isVortonProjectorProp") get() = isVortonProjector(this)

fun EveData.isTurretOrVortonProjector(moduleType: ModuleType): Boolean = isTurret(moduleType) || isVortonProjector(moduleType)

context(EveData)
@JvmName("isTurretOrVortonProjectorCtx")
fun ModuleType.isTurretOrVortonProjector(): Boolean = isTurretOrVortonProjector(this)

fun EveData.isMissileLauncher(moduleType: ModuleType): Boolean = moduleType.groupId in MISSILE_LAUNCHERS

@JvmName("isMissileLauncherOf")
fun isMissileLauncher(eveData: EveData, moduleType: ModuleType): Boolean = eveData.isMissileLauncher(moduleType)

context(EveData)
@JvmName("isMissileLauncherCtx")
fun ModuleType.isMissileLauncher(): Boolean = isMissileLauncher(this)

context(EveData)
val ModuleType.isMissileLauncher: Boolean
    @JvmName("isMissileLauncherProp") get() = isMissileLauncher(this)

context(EveData)
val ModuleType.isBombLauncher: Boolean
    @JvmName("isBombLauncherProp") get() = groupId == BOMB_LAUNCHER

context(EveData)
val ModuleType.isBreacherPodLauncher: Boolean
    @JvmName("isBreacherPodLauncherProp") get() = groupId == BREACHER_POD_LAUNCHER

fun EveData.isInterdictionSphereLauncher(moduleType: ModuleType): Boolean = moduleType.groupId == INTERDICTION_SPHERE_LAUNCHER

fun EveData.isSmartbomb(moduleType: ModuleType): Boolean = moduleType.groupId == SMARTBOMB

context(EveData)
@JvmName("isSmartbombCtx")
fun ModuleType.isSmartbomb(): Boolean = isSmartbomb(this)

fun EveData.isBurstJammer(moduleType: ModuleType): Boolean = moduleType.groupId == BURST_JAMMER

fun EveData.isEcm(moduleType: ModuleType): Boolean = moduleType.groupId == ECM

fun EveData.isWeaponDisruptor(moduleType: ModuleType): Boolean = moduleType.groupId == WEAPON_DISRUPTOR

fun EveData.isTrackingDisruptor(moduleType: ModuleType): Boolean = isWeaponDisruptor(moduleType) && moduleType.hasAttribute(attributes.trackingSpeedBonus)

@JvmName("isTrackingDisruptorOf")
fun isTrackingDisruptor(eveData: EveData, moduleType: ModuleType): Boolean = eveData.isTrackingDisruptor(moduleType)

fun EveData.isGuidanceDisruptor(moduleType: ModuleType): Boolean = isWeaponDisruptor(moduleType) && moduleType.hasAttribute(attributes.missileVelocityBonus)

@JvmName("isGuidanceDisruptorOf")
fun isGuidanceDisruptor(eveData: EveData, moduleType: ModuleType): Boolean = eveData.isGuidanceDisruptor(moduleType)

fun EveData.isRemoteSensorDampener(moduleType: ModuleType): Boolean = moduleType.groupId == REMOTE_SENSOR_DAMPENER

@JvmName("isRemoteSensorDampenerOf")
fun isRemoteSensorDampener(eveData: EveData, moduleType: ModuleType): Boolean = eveData.isRemoteSensorDampener(moduleType)

fun EveData.isRemoteSensorBooster(moduleType: ModuleType): Boolean = moduleType.groupId == REMOTE_SENSOR_BOOSTER

@JvmName("isRemoteSensorBoosterOf")
fun isRemoteSensorBooster(eveData: EveData, moduleType: ModuleType): Boolean = eveData.isRemoteSensorBooster(moduleType)

fun EveData.isRemoteTrackingComputer(moduleType: ModuleType): Boolean = moduleType.groupId == REMOTE_TRACKING_COMPUTER

@JvmName("isRemoteTrackingComputerOf")
fun isRemoteTrackingComputer(eveData: EveData, moduleType: ModuleType): Boolean = eveData.isRemoteTrackingComputer(moduleType)

fun EveData.isTargetPainter(moduleType: ModuleType): Boolean = moduleType.groupId == TARGET_PAINTER

@JvmName("isTargetPainterOf")
fun isTargetPainter(eveData: EveData, moduleType: ModuleType): Boolean = eveData.isTargetPainter(moduleType)

context(EveData)
@JvmName("isTargetPainterCtx")
fun ModuleType.isTargetPainter(): Boolean = isTargetPainter(this)

fun EveData.isStasisWebifier(moduleType: ModuleType): Boolean = moduleType.groupId == STASIS_WEB

context(EveData)
@JvmName("isStasisWebifierCtx")
fun ModuleType.isStasisWebifier(): Boolean = isStasisWebifier(this)

fun EveData.isStasisGrappler(moduleType: ModuleType): Boolean = moduleType.groupId == STASIS_GRAPPLER

context(EveData)
@JvmName("isStasisGrapplerCtx")
fun ModuleType.isStasisGrappler(): Boolean = isStasisGrappler(this)

fun EveData.isWarpScrambler(moduleType: ModuleType): Boolean = moduleType.groupId == WARP_SCRAMBLER

context(EveData)
@JvmName("isWarpScramblerCtx")
fun ModuleType.isWarpScrambler(): Boolean = isWarpScrambler(this)

fun EveData.isWarpDisruptionFieldGenerator(moduleType: ModuleType): Boolean = moduleType.groupId == WARP_DISRUPT_FIELD_GENERATOR

fun EveData.isMicroJumpDrive(moduleType: ModuleType): Boolean = moduleType.groupId == MICRO_JUMP_DRIVE

fun EveData.isMicroJumpFieldGenerator(moduleType: ModuleType): Boolean = moduleType.groupId == MICRO_JUMP_FIELD_GENERATOR

fun EveData.isPropulsionModule(moduleType: ModuleType): Boolean = moduleType.groupId == PROPULSION_MODULE

@JvmName("isPropulsionModuleOf")
fun isPropulsionModule(eveData: EveData, moduleType: ModuleType): Boolean = eveData.isPropulsionModule(moduleType)

context(EveData)
@JvmName("isPropulsionModuleCtx")
fun ModuleType.isPropulsionModule(): Boolean = isPropulsionModule(this)

fun EveData.isCloakingDevice(moduleType: ModuleType): Boolean = moduleType.groupId == CLOAKING_DEVICE

fun EveData.isCynosuralFieldGenerator(moduleType: ModuleType): Boolean = moduleType.groupId == CYNOSURAL_FIELD_GENERATOR

fun EveData.isJumpPortalGenerator(moduleType: ModuleType): Boolean = moduleType.groupId == JUMP_PORTAL_GENERATOR && !isCovertJumpPortalGenerator(moduleType)

fun EveData.isCovertJumpPortalGenerator(moduleType: ModuleType): Boolean = moduleType.groupId == JUMP_PORTAL_GENERATOR && "Covert" in moduleType.name

fun EveData.isInterdictionNullifier(moduleType: ModuleType): Boolean = moduleType.groupId == INTERDICTION_NULLIFIER

fun EveData.isWarpCoreStabilizer(moduleType: ModuleType): Boolean = moduleType.groupId == WARP_CORE_STABILIZER

fun EveData.isCargoScanner(moduleType: ModuleType): Boolean = moduleType.groupId == CARGO_SCANNER

fun EveData.isSurveyScanner(moduleType: ModuleType): Boolean = moduleType.groupId == SURVEY_SCANNER

fun EveData.isPassiveTargetingSystem(moduleType: ModuleType): Boolean = moduleType.groupId == PASSIVE_TARGETING_SYSTEM

fun EveData.isAutoTargetingSystem(moduleType: ModuleType): Boolean = moduleType.groupId == AUTO_TARGETING_SYSTEM

fun EveData.isSignatureRadiusSuppressor(moduleType: ModuleType): Boolean = moduleType.groupId == SIGNATURE_SUPPRESSOR

fun EveData.isAssaultDamageControl(moduleType: ModuleType): Boolean = moduleType.groupId == ASSAULT_DAMAGE_CONTROL

fun EveData.isCapitalEmergencyHullEnergizer(moduleType: ModuleType): Boolean = moduleType.groupId == EMERGENCY_HULL_ENERGIZER

fun EveData.isDataMiner(moduleType: ModuleType): Boolean = moduleType.groupId == DATA_MINER

fun EveData.isSalvager(moduleType: ModuleType): Boolean = moduleType.groupId == SALVAGER

fun EveData.isCommandBurst(moduleType: ModuleType): Boolean = moduleType.groupId == COMMAND_BURST

@JvmName("isCommandBurstOf")
fun isCommandBurst(eveData: EveData, moduleType: ModuleType): Boolean = eveData.isCommandBurst(moduleType)

context(EveData)
val ModuleType.isCommandBurst: Boolean
    @JvmName("isCommandBurstProp") get() = isCommandBurst(this)

fun EveData.isArmorCommandBurst(moduleType: ModuleType): Boolean = isCommandBurst(moduleType) && moduleType.name.startsWith("Armor")

@JvmName("isArmorCommandBurstOf")
fun isArmorCommandBurst(eveData: EveData, moduleType: ModuleType): Boolean = eveData.isArmorCommandBurst(moduleType)

fun EveData.isShieldCommandBurst(moduleType: ModuleType): Boolean = isCommandBurst(moduleType) && moduleType.name.startsWith("Shield")

@JvmName("isShieldCommandBurstOf")
fun isShieldCommandBurst(eveData: EveData, moduleType: ModuleType): Boolean = eveData.isShieldCommandBurst(moduleType)

fun EveData.isSkirmishCommandBurst(moduleType: ModuleType): Boolean = isCommandBurst(moduleType) && moduleType.name.startsWith("Skirmish")

@JvmName("isSkirmishCommandBurstOf")
fun isSkirmishCommandBurst(eveData: EveData, moduleType: ModuleType): Boolean = eveData.isSkirmishCommandBurst(moduleType)

fun EveData.isInformationCommandBurst(moduleType: ModuleType): Boolean = isCommandBurst(moduleType) && moduleType.name.startsWith("Information")

@JvmName("isInformationCommandBurstOf")
fun isInformationCommandBurst(eveData: EveData, moduleType: ModuleType): Boolean = eveData.isInformationCommandBurst(moduleType)

fun EveData.isCommandProcessor(moduleType: ModuleType): Boolean = moduleType.groupId == COMMAND_PROCESSOR

fun EveData.isBastionModule(moduleType: ModuleType): Boolean = moduleType.groupId == SIEGE_MODULE && "Bastion" in moduleType.name

fun EveData.isRemoteCapacitorTransmitter(moduleType: ModuleType): Boolean = moduleType.groupId == REMOTE_CAPACITOR_TRANSMITTER

fun EveData.isRemoteArmorRepairerInclAncillaryAndMutadaptive(moduleType: ModuleType): Boolean = moduleType.groupId in REMOTE_ARMOR_REPAIRERS

@JvmName("isRemoteArmorRepairerInclAncillaryAndMutadaptiveOf")
fun isRemoteArmorRepairerInclAncillaryAndMutadaptive(eveData: EveData, moduleType: ModuleType): Boolean = eveData.isRemoteArmorRepairerInclAncillaryAndMutadaptive(moduleType)

fun EveData.isRemoteShieldBoosterInclAncillary(moduleType: ModuleType): Boolean = moduleType.groupId in REMOTE_SHIELD_BOOSTERS

@JvmName("isRemoteShieldBoosterInclAncillaryOf")
fun isRemoteShieldBoosterInclAncillary(eveData: EveData, moduleType: ModuleType): Boolean = eveData.isRemoteShieldBoosterInclAncillary(moduleType)

fun EveData.isRemoteStructureRepairer(moduleType: ModuleType): Boolean = moduleType.groupId == REMOTE_HULL_REPAIRER

@JvmName("isRemoteStructureRepairerOf")
fun isRemoteStructureRepairer(eveData: EveData, moduleType: ModuleType): Boolean = eveData.isRemoteStructureRepairer(moduleType)

fun EveData.isStructureRepairer(moduleType: ModuleType): Boolean = moduleType.groupId == HULL_REPAIRER

fun EveData.isShieldBooster(moduleType: ModuleType, activeOnly: Boolean = false): Boolean = moduleType.groupId == SHIELD_BOOSTER && (!activeOnly || moduleType.isActivable)

context(EveData)
@JvmName("isShieldBoosterCtx")
fun ModuleType.isShieldBooster(activeOnly: Boolean = false): Boolean = isShieldBooster(this, activeOnly)

fun EveData.isShieldBoosterInclAncillary(moduleType: ModuleType): Boolean = moduleType.groupId == SHIELD_BOOSTER || moduleType.groupId == ANCILLARY_SHIELD_BOOSTER

context(EveData)
@JvmName("isAncillaryShieldBoosterCtx")
fun ModuleType.isAncillaryShieldBooster(): Boolean = groupId == ANCILLARY_SHIELD_BOOSTER

context(EveData)
val ModuleType.isAncillaryShieldBooster: Boolean
    @JvmName("isAncillaryShieldBoosterProp") get() = isAncillaryShieldBooster()

fun EveData.isShieldExtender(moduleType: ModuleType): Boolean = moduleType.groupId == SHIELD_EXTENDER

context(EveData)
@JvmName("isShieldExtenderCtx")
fun ModuleType.isShieldExtender(): Boolean = isShieldExtender(this)

fun EveData.isShieldHardener(moduleType: ModuleType): Boolean = moduleType.groupId == SHIELD_HARDENER

fun EveData.isShieldResistanceAmplifier(moduleType: ModuleType): Boolean = moduleType.groupId == SHIELD_RESISTANCE_AMPLIFIER

fun EveData.isShieldRecharger(moduleType: ModuleType): Boolean = moduleType.groupId == SHIELD_RECHARGER

fun EveData.isShieldPowerRelay(moduleType: ModuleType): Boolean = moduleType.groupId == SHIELD_POWER_RELAY

fun EveData.isShieldFluxCoil(moduleType: ModuleType): Boolean = moduleType.groupId == SHIELD_FLUX_COIL

fun EveData.isShieldRig(moduleType: ModuleType): Boolean = moduleType.groupId == SHIELD_RIG

fun EveData.isArmorRepairer(moduleType: ModuleType, activeOnly: Boolean = false): Boolean = moduleType.groupId == ARMOR_REPAIRER && (!activeOnly || moduleType.isActivable)

context(EveData)
@JvmName("isArmorRepairerCtx")
fun ModuleType.isArmorRepairer(activeOnly: Boolean = false): Boolean = isArmorRepairer(this, activeOnly)

fun EveData.isArmorRepairerInclAncillary(moduleType: ModuleType): Boolean = moduleType.groupId == ARMOR_REPAIRER || moduleType.groupId == ANCILLARY_ARMOR_REPAIRER

fun EveData.isArmorPlate(moduleType: ModuleType): Boolean = moduleType.groupId == ARMOR_PLATE

context(EveData)
@JvmName("isArmorPlateCtx")
fun ModuleType.isArmorPlate(): Boolean = isArmorPlate(this)

fun EveData.isArmorHardener(moduleType: ModuleType): Boolean = moduleType.groupId == ARMOR_HARDENER

fun EveData.isEnergizedArmorResistanceMembrane(moduleType: ModuleType): Boolean = moduleType.groupId == ENERGIZED_ARMOR_MEMBRANE

fun EveData.isArmorResistanceCoating(moduleType: ModuleType): Boolean = moduleType.groupId == ARMOR_COATING

fun EveData.isReactiveArmorHardener(moduleType: ModuleType): Boolean = moduleType.groupId == REACTIVE_ARMOR_HARDENER

fun EveData.isArmorRig(moduleType: ModuleType): Boolean = moduleType.groupId == ARMOR_RIG

context(EveData)
@JvmName("isCapacitorBoosterCtx")
fun ModuleType.isCapacitorBooster(): Boolean = groupId == CAPACITOR_BOOSTER

context(EveData)
val ModuleType.isCapacitorBooster: Boolean
    @JvmName("isCapacitorBoosterProp") get() = isCapacitorBooster()

context(EveData)
@JvmName("isDamageControlCtx")
fun ModuleType.isDamageControl(): Boolean = groupId == DAMAGE_CONTROL

context(EveData)
@JvmName("isGyrostabilizerCtx")
fun ModuleType.isGyrostabilizer(): Boolean = groupId == GYROSTABILIZER

context(EveData)
@JvmName("isHeatSinkCtx")
fun ModuleType.isHeatSink(): Boolean = groupId == HEAT_SINK

context(EveData)
@JvmName("isMagneticFieldStabilizerCtx")
fun ModuleType.isMagneticFieldStabilizer(): Boolean = groupId == MAGNETIC_FIELD_STABILIZER

context(EveData)
@JvmName("isBallisticControlSystemCtx")
fun ModuleType.isBallisticControlSystem(): Boolean = groupId == BALLISTIC_CONTROL_SYSTEM

context(EveData)
@JvmName("isEntropicRadiationSinkCtx")
fun ModuleType.isEntropicRadiationSink(): Boolean = groupId == ENTROPIC_RADIATION_SINK

context(EveData)
@JvmName("isVortonTuningSystemCtx")
fun ModuleType.isVortonTuningSystem(): Boolean = groupId == VORTON_TUNING_SYSTEM

context(EveData)
@JvmName("isDroneDamageAmplifierCtx")
fun ModuleType.isDroneDamageAmplifier(): Boolean = groupId == DRONE_DAMAGE_AMPLIFIER

context(EveData)
@JvmName("isTrackingComputerCtx")
fun ModuleType.isTrackingComputer(): Boolean = groupId == TRACKING_COMPUTER

context(EveData)
@JvmName("isTrackingEnhancerCtx")
fun ModuleType.isTrackingEnhancer(): Boolean = groupId == TRACKING_ENHANCER

context(EveData)
@JvmName("isMissileGuidanceComputerCtx")
fun ModuleType.isMissileGuidanceComputer(): Boolean = groupId == MISSILE_GUIDANCE_COMPUTER

context(EveData)
@JvmName("isMissileGuidanceEnhancerCtx")
fun ModuleType.isMissileGuidanceEnhancer(): Boolean = groupId == MISSILE_GUIDANCE_ENHANCER

context(EveData)
@JvmName("isDroneLinkAugmentorCtx")
fun ModuleType.isDroneLinkAugmentor(): Boolean = groupId == DRONE_LINK_AUGMENTOR

context(EveData)
@JvmName("isDroneNavigationComputerCtx")
fun ModuleType.isDroneNavigationComputer(): Boolean = groupId == DRONE_NAVIGATION_COMPUTER

context(EveData)
@JvmName("isOmnidirectionalTrackingLinkCtx")
fun ModuleType.isOmnidirectionalTrackingLink(): Boolean = groupId == OMNIDIRECTIONAL_TRACKING_LINK

context(EveData)
@JvmName("isOmnidirectionalTrackingEnhancerCtx")
fun ModuleType.isOmnidirectionalTrackingEnhancer(): Boolean = groupId == OMNIDIRECTIONAL_TRACKING_ENHANCER

context(EveData)
@JvmName("isSensorBoosterCtx")
fun ModuleType.isSensorBooster(): Boolean = groupId == SENSOR_BOOSTER

context(EveData)
@JvmName("isSignalAmplifierCtx")
fun ModuleType.isSignalAmplifier(): Boolean = groupId == SIGNAL_AMPLIFIER

context(EveData)
@JvmName("isNanofiberInternalStructureCtx")
fun ModuleType.isNanofiberInternalStructure(): Boolean = groupId == NANOFIBER_INTERNAL_STRUCTURE

context(EveData)
@JvmName("isOverdriveCtx")
fun ModuleType.isOverdrive(): Boolean = groupId == OVERDRIVE_INJECTOR

context(EveData)
@JvmName("isInertialStabilizerCtx")
fun ModuleType.isInertialStabilizer(): Boolean = groupId == INERTIAL_STABILIZER

context(EveData)
@JvmName("isAmmoCtx")
fun ChargeType.isAmmo(): Boolean = isProjectileAmmo(this) || isHybridChargeAmmo(this) || isFrequencyCrystalAmmo(this) || isMissile(this) || isBomb(this) || groupId in OTHER_AMMO

fun EveData.isProjectileAmmo(chargeType: ChargeType): Boolean = chargeType.groupId in PROJECTILE_AMMO

context(EveData)
@JvmName("isProjectileAmmoCtx")
fun ChargeType.isProjectileAmmo(): Boolean = isProjectileAmmo(this)

fun EveData.isHybridChargeAmmo(chargeType: ChargeType): Boolean = chargeType.groupId in HYBRID_AMMO

context(EveData)
@JvmName("isHybridChargeAmmoCtx")
fun ChargeType.isHybridChargeAmmo(): Boolean = isHybridChargeAmmo(this)

fun EveData.isFrequencyCrystalAmmo(chargeType: ChargeType): Boolean = chargeType.groupId in FREQUENCY_CRYSTALS

context(EveData)
@JvmName("isFrequencyCrystalAmmoCtx")
fun ChargeType.isFrequencyCrystalAmmo(): Boolean = isFrequencyCrystalAmmo(this)

fun EveData.isMissile(chargeType: ChargeType): Boolean = chargeType.groupId in MISSILES

context(EveData)
@JvmName("isMissileCtx")
fun ChargeType.isMissile(): Boolean = isMissile(this)

fun EveData.isAutoTargetingMissile(chargeType: ChargeType): Boolean = isMissile(chargeType) && "Auto-Targeting" in chargeType.name

context(EveData)
@JvmName("isAutoTargetingMissileCtx")
fun ChargeType.isAutoTargetingMissile(): Boolean = isAutoTargetingMissile(this)

context(EveData)
val ChargeType.isAutoTargetingMissile: Boolean
    @JvmName("isAutoTargetingMissileProp") get() = isAutoTargetingMissile(this)

context(EveData)
@JvmName("isDefenderMissileCtx")
fun ChargeType.isDefenderMissile(): Boolean = isMissile(this) && "Defender" in name

context(EveData)
val ChargeType.isFuryMissile: Boolean
    @JvmName("isFuryMissileProp") get() = isMissile(this) && "Fury" in name

context(EveData)
val ChargeType.isPrecisionMissile: Boolean
    @JvmName("isPrecisionMissileProp") get() = isMissile(this) && "Precision" in name

context(EveData)
val ChargeType.isRageMissile: Boolean
    @JvmName("isRageMissileProp") get() = isMissile(this) && "Rage" in name

context(EveData)
val ChargeType.isJavelinMissile: Boolean
    @JvmName("isJavelinMissileProp") get() = isMissile(this) && "Javelin" in name

fun EveData.isBomb(chargeType: ChargeType): Boolean = chargeType.groupId == BOMB

context(EveData)
@JvmName("isBombCtx")
fun ChargeType.isBomb(): Boolean = isBomb(this)

context(EveData)
@JvmName("isCapBoosterCtx")
fun ChargeType.isCapBooster(): Boolean = groupId == CAP_BOOSTER_CHARGE

context(EveData)
@JvmName("isNaniteRepairPasteCtx")
fun ChargeType.isNaniteRepairPaste(): Boolean = itemId == NANITE_REPAIR_PASTE

context(EveData)
@JvmName("isCommandBurstChargeCtx")
fun ChargeType.isCommandBurstCharge(): Boolean = groupId == COMMAND_BURST_CHARGE

context(EveData)
@JvmName("isScannerProbeCtx")
fun ChargeType.isScannerProbe(): Boolean = groupId == SCANNER_PROBE

context(EveData)
@JvmName("isInterdictionSphereLauncherProbeCtx")
fun ChargeType.isInterdictionSphereLauncherProbe(): Boolean = groupId == INTERDICTION_PROBE

context(EveData)
@JvmName("isWarpDisruptionScriptCtx")
fun ChargeType.isWarpDisruptionScript(): Boolean = groupId == WARP_DISRUPTION_SCRIPT

fun EveData.isScript(chargeType: ChargeType): Boolean = chargeType.group.name.endsWith("Script")

fun EveData.isCombatDrone(droneType: DroneType): Boolean = droneType.groupId == COMBAT_DRONE

fun EveData.isEcmDrone(droneType: DroneType): Boolean = droneType.groupId == EWAR_DRONE && droneType.hasAttribute(attributes.ecmStrength[SensorType.RADAR])

fun EveData.isSensorDampeningDrone(droneType: DroneType): Boolean = droneType.groupId == EWAR_DRONE && droneType.hasAttribute(attributes.maxTargetRangeBonus)

fun EveData.isTrackingDisruptingDrone(droneType: DroneType): Boolean = droneType.groupId == EWAR_DRONE && droneType.hasAttribute(attributes.trackingSpeedBonus)

fun EveData.isTargetPaintingDrone(droneType: DroneType): Boolean = droneType.groupId == EWAR_DRONE && droneType.hasAttribute(attributes.signatureRadiusBonus)

fun EveData.isStasisWebifyingDrone(droneType: DroneType): Boolean = droneType.groupId == STASIS_WEBIFYING_DRONE

fun EveData.isEnergyNeutralizerDrone(droneType: DroneType): Boolean = droneType.groupId == ENERGY_NEUTRALIZER_DRONE

fun EveData.isShieldMaintenanceBot(droneType: DroneType): Boolean = droneType.groupId == LOGISTIC_DRONE && droneType.hasAttribute(attributes.shieldBonus)

fun EveData.isArmorMaintenanceBot(droneType: DroneType): Boolean = droneType.groupId == LOGISTIC_DRONE && droneType.hasAttribute(attributes.armorDamageAmount)

fun EveData.isHullMaintenanceBot(droneType: DroneType): Boolean = droneType.groupId == LOGISTIC_DRONE && droneType.hasAttribute(attributes.structureDamageAmount)

fun EveData.isMindlinkImplant(implantType: ImplantType): Boolean = "Mindlink" in implantType.name

fun EveData.isTech1Item(itemType: EveItemType): Boolean = itemType.metaGroupId == null || itemType.metaGroupId == metaGroups.tech1.id

context(EveData)
@JvmName("isTech1ItemCtx")
fun EveItemType.isTech1Item(): Boolean = isTech1Item(this)

fun EveData.isTech2Item(itemType: EveItemType): Boolean = itemType.metaGroupId == metaGroups.tech2.id

context(EveData)
@JvmName("isTech2ItemCtx")
fun EveItemType.isTech2Item(): Boolean = isTech2Item(this)

fun EveData.isDeadspaceItem(itemType: EveItemType): Boolean = itemType.metaGroupId == metaGroups.deadspace.id

fun EveData.isEmpireNavyFactionItem(itemType: EveItemType): Boolean = itemType.metaGroupId == metaGroups.faction.id && EMPIRE_NAVY_NAMES.any { it in itemType.name }

context(EveData)
@JvmName("isEmpireNavyFactionItemCtx")
fun EveItemType.isEmpireNavyFactionItem(): Boolean = isEmpireNavyFactionItem(this)

context(EveData)
val EveItemType.isEmpireNavyFactionItem: Boolean
    @JvmName("isEmpireNavyFactionItemProp") get() = isEmpireNavyFactionItem(this)

context(EveData)
@JvmName("isElitePirateFactionItemCtx")
fun EveItemType.isElitePirateFactionItem(): Boolean = metaGroupId == metaGroups.faction.id && ELITE_PIRATE_PREFIXES.any { name.startsWith(it) }

context(EveData)
val EveItemType.isElitePirateFactionItem: Boolean
    @JvmName("isElitePirateFactionItemProp") get() = isElitePirateFactionItem()

fun EveData.isLowTierPirateFactionItem(itemType: EveItemType): Boolean = itemType.metaGroupId == metaGroups.faction.id && !itemType.isElitePirateFactionItem() && PIRATE_PREFIXES.any { itemType.name.startsWith(it) }

context(EveData)
@JvmName("isLowTierPirateFactionItemCtx")
fun EveItemType.isLowTierPirateFactionItem(): Boolean = isLowTierPirateFactionItem(this)

context(EveData)
val EveItemType.isLowTierPirateFactionItem: Boolean
    @JvmName("isLowTierPirateFactionItemProp") get() = isLowTierPirateFactionItem(this)
