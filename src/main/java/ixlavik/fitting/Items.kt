/*
 * Models the items of a fit: modules and their charges, drone groups, the ship, implants,
 * boosters, subsystems, tactical modes, environments, skills and cargo. Most of them extend
 * EveItem with their type and the fit's shared attributes, and expose AttributeProperty getters
 * that look the property up again on every access. Missing attributes are handled three ways:
 * firstOf and optional give null, while required falls back to a default value. State the user
 * changes (module state and charge, drone amount and activity, enabled flags, skill level, cargo
 * amount) is held in Compose state with internal setters. Rates are computed as a per-cycle amount
 * times 1000 divided by a cycle time in milliseconds.
 */
package ixlavik.fitting

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import eve.data.Attribute
import eve.data.Attributes
import eve.data.BoosterType
import eve.data.ChargeType
import eve.data.DamageType
import eve.data.DroneType
import eve.data.EnvironmentType
import eve.data.EveItemType
import eve.data.ImplantType
import eve.data.MiningInfo
import eve.data.ModuleOrDroneType
import eve.data.ModuleSlot
import eve.data.ModuleSlotType
import eve.data.ModuleType
import eve.data.SensorType
import eve.data.ShipType
import eve.data.SkillType
import eve.data.SubsystemType
import eve.data.TacticalModeType
import eve.data.utils.ValueByEnum
import eve.data.utils.valueByEnum
import kotlin.math.ceil
import kotlin.math.floor

/** The property of the first of [attributes] the item has. */
internal fun EveItem<*>.firstOf(vararg attributes: Attribute<Double>): AttributeProperty<Double>? =
    attributes.firstNotNullOfOrNull { propertyOrNull(it) }

/** The property of the attribute named [name], if the item has it. */
internal fun EveItem<*>.optional(name: String): AttributeProperty<Double>? = attributes.named(name)?.let { propertyOrNull(it) }

/** The property of the attribute named [name], at its default value if the item lacks it. */
internal fun EveItem<*>.required(name: String, defaultValue: Double = 0.0): AttributeProperty<Double> =
    property(attributes.namedOrEngine(name, defaultValue))

/**
 * Builds a value for each SensorType: the item's property for that sensor's attribute, or null
 * where the item lacks it.
 */
internal fun EveItem<*>.bySensorType(attributes: ValueByEnum<SensorType, Attribute<Double>>) =
    valueByEnum<SensorType, AttributeProperty<Double>?> { propertyOrNull(attributes[it]) }

/**
 * True when any of the type's required skills has this id; a type that requires no skills gives
 * false.
 */
internal fun EveItem<*>.requiresSkill(skillTypeId: Int?) = type.requiredSkills.any { it.skillId == skillTypeId }

/** An item that can apply effects to other fits: a module or a drone group. */
sealed class ModuleOrDrone<T : ModuleOrDroneType>(type: T, attributes: Attributes) : EveItem<T>(type, attributes) {
    /**
     * Module and DroneGroup supply this from their constructors and pass the fit's attributes to
     * EveItem, so their properties live in the fit's attribute set.
     */
    abstract val fit: Fit

    /** ECM jam strength against each sensor type. */
    val ecmStrength: ValueByEnum<SensorType, AttributeProperty<Double>?>
        get() = bySensorType(attributes.ecmStrength)

    /**
     * A null result is treated as an optimal range of 0 by effectAtDistance.
     */
    val optimalRange: AttributeProperty<Double>?
        get() = propertyOrNull(attributes.maxRange)

    /**
     * Uses the falloff attribute if the item has it, and otherwise the attribute named
     * falloffEffectiveness; null when it has neither.
     */
    val falloffRange: AttributeProperty<Double>?
        get() = propertyOrNull(attributes.falloff) ?: optional("falloffEffectiveness")

    val energyNeutralized: AttributeProperty<Double>?
        get() = propertyOrNull(attributes.energyNeutralizerAmount)

    /**
     * Volley damage in both Module and DroneGroup is multiplied by this, or by 1 when it is
     * absent.
     */
    val damageMultiplier: AttributeProperty<Double>?
        get() = propertyOrNull(attributes.damageMultiplier)

    val optimalRangeBonus: AttributeProperty<Double>?
        get() = propertyOrNull(attributes.maxRangeBonus)

    val falloffBonus: AttributeProperty<Double>?
        get() = propertyOrNull(attributes.falloffBonus)

    /**
     * Puts modules and drone groups on one scale: Module uses its State ordinal, and DroneGroup
     * maps active and inactive to the ordinals of ACTIVE and ONLINE.
     */
    internal abstract val stateRank: Int

    /** The time between activations, in milliseconds. */
    internal abstract val cycleTime: Double?
}

/**
 * A module fitted in one slot of a fit; only code in this package can create it. Its state and
 * loaded charge are the inputs that the derived values below depend on.
 */
class Module internal constructor(
    override val fit: Fit,
    type: ModuleType,
    val slot: ModuleSlot,
) : ModuleOrDrone<ModuleType>(type, fit.attributes) {
    /**
     * The declaration order is relied on: online compares states with >=, and stateRank uses the
     * ordinal, so reordering these changes both.
     */
    enum class State { OFFLINE, ONLINE, ACTIVE, OVERLOADED }

    /** A value over one clip of charges: the total, the number of activations and the time they take (ms). */
    class ValuePerClip<T>(val value: T, val activations: Int, val duration: Double)

    /**
     * A new module starts ONLINE; being Compose state, reads of it are observed when it changes.
     */
    var state: State by mutableStateOf(State.ONLINE)
        internal set

    /**
     * Null means no charge is loaded; armorHpRepairedValue, perClip, volleyDamage and missileRange
     * all read it.
     */
    var loadedCharge: Charge? by mutableStateOf(null)
        internal set

    /**
     * ONLINE, ACTIVE and OVERLOADED count as online, by the enum order.
     */
    val online: Boolean get() = state >= State.ONLINE

    val canLoadCharges: Boolean get() = type.canLoadCharges

    override val stateRank: Int get() = state.ordinal

    val cpuNeed: AttributeProperty<Double>? get() = propertyOrNull(attributes.cpu)
    val powerNeed: AttributeProperty<Double>? get() = propertyOrNull(attributes.power)
    val calibrationNeed: AttributeProperty<Double>? get() = propertyOrNull(attributes.upgradeCost)
    val capacitorNeed: AttributeProperty<Double> get() = property(attributes.capacitorNeed)

    /** The duration of an activation (the rate of fire of weapons), in milliseconds. */
    val activationDuration: AttributeProperty<Double>
        get() = firstOf(attributes.duration, attributes.speed) ?: property(attributes.duration)
    /**
     * Unlike activationDuration, this reads only the duration attribute and does not fall back to
     * speed.
     */
    val literalDuration: AttributeProperty<Double>? get() = propertyOrNull(attributes.duration)
    /**
     * Added to the activation duration in cycleTime.
     */
    val reactivationDelay: AttributeProperty<Double>? get() = optional("moduleReactivationDelay")
    val reloadTime: AttributeProperty<Double>? get() = propertyOrNull(attributes.reloadTime)
    val trackingSpeed: AttributeProperty<Double>? get() = propertyOrNull(attributes.trackingSpeed)
    val signatureRadiusBonus: AttributeProperty<Double>? get() = propertyOrNull(attributes.signatureRadiusBonus)
    val targetingRangeBonus: AttributeProperty<Double> get() = property(attributes.maxTargetRangeBonus)
    val scanResolutionBonus: AttributeProperty<Double>? get() = propertyOrNull(attributes.scanResolutionBonus)
    val trackingSpeedBonus: AttributeProperty<Double>? get() = propertyOrNull(attributes.trackingSpeedBonus)
    val missileVelocityBonus: AttributeProperty<Double>?
        get() = propertyOrNull(attributes.missileVelocityBonus)
    /**
     * This and the two bonuses below take the first attribute the module has, in the order given.
     */
    val missileFlightTimeBonus: AttributeProperty<Double>?
        get() = firstOf(attributes.missileFlightTimeBonus, attributes.explosionDelayBonus)
    val explosionVelocityBonus: AttributeProperty<Double>?
        get() = firstOf(attributes.explosionVelocityBonus, attributes.aoeVelocityBonus)
    val explosionRadiusBonus: AttributeProperty<Double>?
        get() = firstOf(attributes.explosionRadiusBonus, attributes.aoeCloudSizeBonus)
    val sensorStrengthBonus: ValueByEnum<SensorType, AttributeProperty<Double>?>
        get() = bySensorType(attributes.sensorStrengthBonus)
    val speedFactorBonus: AttributeProperty<Double> get() = property(attributes.speedFactor)
    val buffDuration: AttributeProperty<Double> get() = property(attributes.buffDuration)
    val maxGroupOnline: AttributeProperty<Int>? get() = propertyOrNull(attributes.maxGroupOnline)
    val maxGroupActive: AttributeProperty<Int>? get() = propertyOrNull(attributes.maxGroupActive)
    val shieldHpBoosted: AttributeProperty<Double>? get() = propertyOrNull(attributes.shieldBonus)
    val unchargedArmorHpRepaired: AttributeProperty<Double>? get() = propertyOrNull(attributes.armorDamageAmount)
    val structureHpRepaired: AttributeProperty<Double>? get() = propertyOrNull(attributes.structureDamageAmount)
    val energyTransferred: AttributeProperty<Double>? get() = propertyOrNull(attributes.powerTransferAmount)
    val droneDamageBonus: AttributeProperty<Double>? get() = propertyOrNull(attributes.droneDamageBonus)
    val accessDifficultyBonus: AttributeProperty<Double>? get() = propertyOrNull(attributes.accessDifficultyBonus)
    val virusStrength: AttributeProperty<Double> get() = property(attributes.virusStrength)
    val virusCoherence: AttributeProperty<Double> get() = property(attributes.virusCoherence)
    val virusElementSlots: AttributeProperty<Int> get() = property(attributes.virusElementSlots)
    val scanStrengthBonus: AttributeProperty<Double>? get() = optional("scanStrengthBonus")
    val warpDisruptionStrength: AttributeProperty<Double> get() = property(attributes.warpDisruptionStrength)
    val mjfgRadius: AttributeProperty<Double> get() = property(attributes.mjfgRadius)
    val mjdShipJumpCap: AttributeProperty<Int>? get() = propertyOrNull(attributes.mjdShipJumpCap)
    /**
     * A module without maxTractorVelocity gets the default of 0.
     */
    val maxTractorVelocity: AttributeProperty<Double> get() = required("maxTractorVelocity")
    val fuelConsumption: AttributeProperty<Double>? get() = optional("consumptionQuantity")
    val decloakTargetingDelay: AttributeProperty<Double>? get() = optional("cloakingTargetingDelay")

    /** Armor repaired per activation, tripled (or so) by a loaded charge of an ancillary repairer. */
    val armorHpRepairedValue: Double?
        get() = unchargedArmorHpRepaired?.let { amount ->
            amount.doubleValue * (if (loadedCharge != null) propertyOrNull(attributes.chargedArmorDamageMultiplier)?.doubleValue ?: 1.0 else 1.0)
        }

    /**
     * The activation duration plus any reactivation delay, in milliseconds: 5000 with a delay of
     * 1000 gives 6000. A duration of 0 or less gives null, and so do all the per-second values
     * built on it.
     */
    override val cycleTime: Double?
        get() = activationDuration.doubleValue.takeIf { it > 0 }?.plus(reactivationDelay?.doubleValue ?: 0.0)

    /**
     * Converts a per-cycle amount into a per-second rate: 300 every 6000 ms gives 300 * 1000 /
     * 6000 = 50. Null when the amount or the cycle time is null.
     */
    internal fun perSecond(amount: Double?): Double? = amount?.let { perCycle -> cycleTime?.let { perCycle * 1000 / it } }

    val shieldHpBoostedPerSecond: Double? get() = perSecond(shieldHpBoosted?.doubleValue)
    /**
     * Built on armorHpRepairedValue, so a loaded charge's multiplier is included.
     */
    val armorHpRepairedPerSecond: Double? get() = perSecond(armorHpRepairedValue)
    val structureHpRepairedPerSecond: Double? get() = perSecond(structureHpRepaired?.doubleValue)

    /** [valuePerActivation] over one clip of the loaded charges, or null without charges. */
    fun perClip(valuePerActivation: Double): ValuePerClip<Double>? {
        val charge = loadedCharge ?: return null
        // Charges used per activation, read from the module's type; a missing chargeRate or one of
        // 0 or less counts as 1.
        val perActivation = type.attributeValueOrNull(attributes.chargeRate)?.toInt()?.takeIf { it > 0 } ?: 1
        // Whole activations per clip, by integer division: 9 charges at a chargeRate of 2 give 4
        // activations. Null when no charge fits.
        val activations = (maxLoadedChargeAmount(type, charge.type) ?: return null) / perActivation
        // The clip's duration counts only the activation cycles and is 0 when the module has no
        // cycle time.
        return ValuePerClip(valuePerActivation * activations, activations, activations * (cycleTime ?: 0.0))
    }

    val shieldHpBoostedPerClip: ValuePerClip<Double>? get() = shieldHpBoosted?.let { perClip(it.doubleValue) }
    val armorHpRepairedPerClip: ValuePerClip<Double>? get() = armorHpRepairedValue?.let { perClip(it) }

    /** The damage of one volley, or null if the module does no damage. */
    val volleyDamage: Double?
        get() {
            // Damage comes from the module's own attributes when its type has any of the four
            // damage attributes, and otherwise from the loaded charge.
            val damage = if (type.hasAttribute(attributes.emDamage) || type.hasAttribute(attributes.kineticDamage) ||
                type.hasAttribute(attributes.thermalDamage) || type.hasAttribute(attributes.explosiveDamage)) {
                DamageType.entries.sumOf { property(attributes.damageByType[it]).doubleValue }
            } else {
                // Without a loaded charge, a module with no damage attributes of its own does no
                // damage.
                loadedCharge?.let { charge -> DamageType.entries.sumOf { charge.volleyDamageByType[it].doubleValue } }
            }
            // A total of 0 or less gives null. Otherwise it is scaled: 40 EM plus 60 thermal is
            // 100, which a damage multiplier of 2.5 makes 250.
            return damage?.takeIf { it > 0 }?.times(damageMultiplier?.doubleValue ?: 1.0)
        }

    /**
     * A volley of 250 every 5000 ms gives 250 * 1000 / 5000 = 50.
     */
    val dps: Double? get() = perSecond(volleyDamage)

    /** The spool-up cycles of a module that spools up (its value is set by the user). */
    val spoolupCycles: AttributeProperty<Double>? get() = propertyOrNull(attributes.spoolupCycles)

    /**
     * The cycles needed to reach the maximum bonus, rounded up: 0.07 per cycle towards a maximum
     * of 1.5 gives ceil(21.43) = 22. Null when either attribute is missing or the bonus per cycle
     * is 0 or less; SpoolupCycles.Maximum turns null into 0.
     */
    val maxSpoolupCycles: Double?
        get() {
            val perCycle = propertyOrNull(attributes.damageMultiplierBonusPerCycle)?.doubleValue ?: return null
            val max = propertyOrNull(attributes.damageMultiplierBonusMax)?.doubleValue ?: return null
            return if (perCycle > 0) ceil(max / perCycle) else null
        }

    /** The time to spool up to the set cycles, in milliseconds. */
    val spoolupTime: Double? get() = spoolupCycles?.let { cycles -> cycleTime?.let { it * cycles.doubleValue } }

    /**
     * Delegates to the miningInfo shared with drone groups.
     */
    val miningInfo: MiningInfo? get() = miningInfo(this)

    /** The range of the loaded missile, or null if the module doesn't fire missiles. */
    val missileRange: MissileRange?
        get() {
            val charge = loadedCharge ?: return null
            val velocity = charge.missileVelocity?.doubleValue ?: return null
            // Flight time is stored in milliseconds and converted to seconds here, so that
            // multiplying by velocity gives meters.
            val flightTime = charge.missileFlightTime.doubleValue / 1000
            // A missile that doesn't move or has no flight time has no range.
            if (velocity <= 0 || flightTime <= 0) return null
            val whole = floor(flightTime)
            // Splits the flight into whole seconds and a fraction: 3000 m/s for 4500 ms gives
            // whole = 4, so 12000 m or 15000 m, with the long range at probability 0.5.
            return MissileRange(whole * velocity, (whole + 1) * velocity, flightTime - whole)
        }
}

/**
 * The range a missile flies: [shortRange] or, with probability [longRangeProbability], [longRange].
 */
class MissileRange(val shortRange: Double, val longRange: Double, val longRangeProbability: Double) {
    /**
     * The expected range: with 12000, 15000 and 0.5 this is 12000 + 3000 * 0.5 = 13500.
     */
    val averageRange: Double get() = shortRange + (longRange - shortRange) * longRangeProbability
}

/**
 * A charge belongs to one module and reads its properties from the module's attributes.
 */
class Charge internal constructor(val module: Module, type: ChargeType) : EveItem<ChargeType>(type, module.attributes) {
    val missileVelocity: AttributeProperty<Double>? get() = propertyOrNull(attributes.maxVelocity)
    val missileFlightTime: AttributeProperty<Double> get() = property(attributes.missileFlightTime)
    val missileExplosionRadius: AttributeProperty<Double> get() = property(attributes.aoeCloudSize)
    val missileExplosionVelocity: AttributeProperty<Double> get() = property(attributes.aoeVelocity)
    val baseMaxScanDeviation: AttributeProperty<Double> get() = required("baseMaxScanDeviation")
    val baseScanSensorStrength: AttributeProperty<Double>? get() = optional("baseSensorStrength")
    val energyNeutralized: AttributeProperty<Double> get() = property(attributes.energyNeutralizerAmount)
    /**
     * Unlike the nullable ecmStrength of ModuleOrDrone, every sensor type here has a property.
     */
    val ecmStrength: ValueByEnum<SensorType, AttributeProperty<Double>>
        get() = valueByEnum { property(attributes.ecmStrength[it]) }
    val volleyDamageByType: ValueByEnum<DamageType, AttributeProperty<Double>>
        get() = valueByEnum { property(attributes.damageByType[it]) }
}

/**
 * A group of drones of one type in a fit; only code in this package can create it.
 */
class DroneGroup internal constructor(
    override val fit: Fit,
    type: DroneType,
    amount: Int,
) : ModuleOrDrone<DroneType>(type, fit.attributes) {
    /**
     * Group rates multiply by this, so changing it rescales damage, repair, neutralizing and
     * mining.
     */
    var amount: Int by mutableIntStateOf(amount)
        internal set

    /**
     * A new group starts active.
     */
    var active: Boolean by mutableStateOf(true)
        internal set

    override val stateRank: Int get() = if (active) Module.State.ACTIVE.ordinal else Module.State.ONLINE.ordinal

    /**
     * Unlike Module's, this can be null: when neither duration nor speed is present, the group has
     * no cycle time.
     */
    val activationDuration: AttributeProperty<Double>? get() = firstOf(attributes.duration, attributes.speed)
    val miningAmount: AttributeProperty<Double>? get() = propertyOrNull(attributes.miningAmount)
    /**
     * Created on first access and then kept for the life of the group.
     */
    val defenses: Defenses by lazy { Defenses(this, null) }

    /**
     * No reactivation delay is added, unlike Module.cycleTime.
     */
    override val cycleTime: Double? get() = activationDuration?.doubleValue?.takeIf { it > 0 }

    /**
     * Per-drone amount times the number of drones, per second: 30 per cycle from 5 drones every
     * 5000 ms gives 30 * 5 * 1000 / 5000 = 30.
     */
    private fun groupPerSecond(amount: Double?): Double? = amount?.let { perCycle -> cycleTime?.let { perCycle * this.amount * 1000 / it } }

    /** The damage of one volley of the whole group, or null if the drones do no damage. */
    val volleyDamage: Double?
        get() = DamageType.entries.sumOf { propertyOrNull(attributes.damageByType[it])?.doubleValue ?: 0.0 }
            .takeIf { it > 0 }?.times((damageMultiplier?.doubleValue ?: 1.0) * amount)

    /**
     * Does not multiply by amount again, because volleyDamage already counts every drone: 5 drones
     * of 20 damage with a multiplier of 2 give a volley of 200, which every 4000 ms is 50.
     */
    val totalDps: Double? get() = volleyDamage?.let { volley -> cycleTime?.let { volley * 1000 / it } }
    val energyNeutralizedPerSecond: Double? get() = groupPerSecond(energyNeutralized?.doubleValue)
    val shieldHpRepairedPerSecond: Double? get() = groupPerSecond(propertyOrNull(attributes.shieldBonus)?.doubleValue)
    val armorHpRepairedPerSecond: Double? get() = groupPerSecond(propertyOrNull(attributes.armorDamageAmount)?.doubleValue)
    val structureHpRepairedPerSecond: Double? get() = groupPerSecond(propertyOrNull(attributes.structureDamageAmount)?.doubleValue)
    /**
     * Uses miningAmount, which counts every drone in the group.
     */
    val miningInfo: MiningInfo? get() = miningInfo(this)
}

/**
 * The fit's ship; its slot counts and hull restrictions decide which module types can be fitted.
 */
class Ship internal constructor(val fit: Fit, type: ShipType) : EveItem<ShipType>(type, fit.attributes) {
    /**
     * Runs once, when the ship is created, and sets only the base value of the drone control
     * distance.
     */
    init {
        // The ship also carries the pilot's attributes; a pilot controls drones out to 20 km before skills
        property(attributes.droneControlDistance).baseDoubleValue = PILOT_DRONE_CONTROL_DISTANCE
    }

    val signatureRadius: AttributeProperty<Double> get() = property(attributes.signatureRadius)
    val warpSpeed: AttributeProperty<Double> get() = property(attributes.warpSpeedMultiplier)
    val warpCapacitorNeed: AttributeProperty<Double> get() = property(attributes.warpCapacitorNeed)
    val maxLockedTargets: AttributeProperty<Int> get() = property(attributes.maxLockedTargets)
    val jumpDriveConsumptionAmount: AttributeProperty<Double> get() = required("jumpDriveConsumptionAmount")
    /**
     * A ship without remoteRepairImpedance gets the default of 1; the same holds for the property
     * below.
     */
    val remoteRepairEffectiveness: AttributeProperty<Double> get() = required("remoteRepairImpedance", 1.0)
    val remoteAssistanceEffectiveness: AttributeProperty<Double> get() = required("remoteAssistanceImpedance", 1.0)

    /**
     * Reads the slot count attribute for each kind of slot, using upgradeSlotsLeft for rigs, and
     * drops any fraction when converting to Int.
     */
    internal fun slotCount(slotType: ModuleSlotType): Int = when (slotType) {
        ModuleSlotType.HIGH -> property(attributes.hiSlots)
        ModuleSlotType.MEDIUM -> property(attributes.medSlots)
        ModuleSlotType.LOW -> property(attributes.lowSlots)
        ModuleSlotType.RIG -> property(attributes.upgradeSlotsLeft)
    }.doubleValue.toInt()

    /** What [canFit] depends on, for callers that remember its results. */
    val canFitModuleKeys: List<Any>
        get() = ModuleSlotType.entries.map { slotCount(it) } + fit.subsystems.map { it.type }

    /** Whether a module of the given type can be fitted to this ship, ignoring the fitting resources. */
    fun canFit(moduleType: ModuleType): Boolean {
        // Fails when the ship has no slot of the module's kind.
        if (slotCount(moduleType.slotType) == 0) return false
        // A rig must match the ship's rig size.
        if (moduleType.isRig() && moduleType.rigSize != type.fitting.rigSize) return false
        // Turrets and launchers each need at least one hardpoint of their kind.
        if (moduleType.takesTurretHardpoint && fit.fitting.turretHardpoints.total <= 0) return false
        if (moduleType.takesLauncherHardpoint && fit.fitting.launcherHardpoints.total <= 0) return false
        val groups = moduleType.canFitShipGroups
        val types = moduleType.canFitShipTypes
        // A module with no group or type restrictions fits any ship. Otherwise the ship's group or
        // its type id must be listed: a module restricted to one group fits only ships of that
        // group.
        return (groups.isEmpty() && types.isEmpty()) || type.groupId in groups || type.itemId in types
    }
}

/**
 * The base drone control distance, in meters, set by Ship's init.
 */
private const val PILOT_DRONE_CONTROL_DISTANCE = 20_000.0

class Implant internal constructor(val fit: Fit, type: ImplantType) : EveItem<ImplantType>(type, fit.attributes) {
    /**
     * A new implant starts enabled.
     */
    var enabled: Boolean by mutableStateOf(true)
        internal set
}

class Booster internal constructor(val fit: Fit, type: BoosterType) : EveItem<BoosterType>(type, fit.attributes) {
    /**
     * A new booster starts enabled.
     */
    var enabled: Boolean by mutableStateOf(true)
        internal set

    /** How long the booster lasts, in milliseconds. */
    val duration: AttributeProperty<Double> get() = required("boosterDuration")
}

/**
 * A subsystem fitted to the ship; its bonuses are read by attribute names built from its race.
 */
class Subsystem internal constructor(val fit: Fit, type: SubsystemType) : EveItem<SubsystemType>(type, fit.attributes) {
    /**
     * Builds a name from the race's name (empty for a type with no race), the kind and an index
     * suffix added only above 1: kind Core gives subsystemBonus, the race name, then Core for
     * index 1 and Core2 for index 2. Defaults to 0 when the attribute is missing.
     */
    private fun bonus(kind: String, index: Int): AttributeProperty<Double> =
        required("subsystemBonus${type.race?.name.orEmpty()}$kind${if (index > 1) index.toString() else ""}")

    fun coreBonusProperty(index: Int) = bonus("Core", index)
    fun defensiveBonusProperty(index: Int) = bonus("Defensive", index)
    fun offensiveBonusProperty(index: Int) = bonus("Offensive", index)
    fun propulsionBonusProperty(index: Int) = bonus("Propulsion", index)

    /**
     * Read by name from cpuOutputBonus2, while the flat CPU bonus below uses the typed cpuOutput
     * attribute.
     */
    val cpuOutputPercentageBonus: AttributeProperty<Double> get() = required("cpuOutputBonus2")
    val cpuOutputFlatBonus: AttributeProperty<Double> get() = property(attributes.cpuOutput)
    val capacitorCapacityFlatBonus: AttributeProperty<Double> get() = property(attributes.capacitorCapacity)
    val maxLockedTargetsBonus: AttributeProperty<Int> get() = property(attributes.maxLockedTargets)
    val armorHpFlatBonus: AttributeProperty<Double> get() = property(attributes.armorHp)
    val shieldFlatHpBonus: AttributeProperty<Double> get() = property(attributes.shieldCapacity)
    val structureHpFlatBonus: AttributeProperty<Double> get() = property(attributes.structureHp)
    val signatureRadius: AttributeProperty<Double> get() = property(attributes.signatureRadius)
    val covertOpsAndReconOpsCloakModuleDelay: AttributeProperty<Double> get() = required("covertOpsAndReconOpsCloakModuleDelay")
    val cargoCapacityAdd: AttributeProperty<Double> get() = required("cargoCapacityAdd")
    val droneBandwidthBonus: AttributeProperty<Double> get() = property(attributes.droneBandwidth)
    val droneCapacityBonus: AttributeProperty<Double> get() = property(attributes.droneCapacity)
    val commandBurstRange: AttributeProperty<Double> get() = required("commandBurstRange")
    val shipBonusRole2: AttributeProperty<Double> get() = required("shipBonusRole2")
    val agilityBonusAdd: AttributeProperty<Double> get() = required("agilityBonusAdd")
    val maxTargetRangeBonus: AttributeProperty<Double> get() = property(attributes.maxTargetRangeBonus)
    val medRarFittingReduction: AttributeProperty<Double> get() = required("subsystemMRARFittingReduction")
    val medRsbFittingReduction: AttributeProperty<Double> get() = required("subsystemMRSBFittingReduction")
    val remoteArmorRepairerFalloffBonus: AttributeProperty<Double> get() = required("remoteArmorRepairerFalloffBonus")
    val remoteArmorRepairerOptimalBonus: AttributeProperty<Double> get() = required("remoteArmorRepairerOptimalBonus")
    val remoteShieldBoosterFalloffBonus: AttributeProperty<Double> get() = required("remoteShieldBoosterFalloffBonus")
}

/**
 * The ship's tactical mode, whose divisors are read from attributes named mode<Name>PostDiv.
 */
class TacticalMode internal constructor(val fit: Fit, type: TacticalModeType) : EveItem<TacticalModeType>(type, fit.attributes) {
    /**
     * div("Agility") reads modeAgilityPostDiv, defaulting to 1 when the mode lacks it.
     */
    private fun div(name: String) = required("mode${name}PostDiv", 1.0)
    /**
     * Like div, but null when the mode lacks the attribute.
     */
    private fun divOrNull(name: String) = optional("mode${name}PostDiv")

    val signatureRadiusBonusDiv get() = div("SignatureRadius")
    val trackingBonusDiv get() = div("Tracking")
    /**
     * Returns the same property as trackingBonusDiv; the aliases for the microwarpdrive and
     * optimal range work the same way.
     */
    val smallProjectileTurretTrackingBonusDiv get() = trackingBonusDiv
    val targetingRangeBonusDiv get() = div("MaxTargetRange")
    val ewarResistanceBonusDiv get() = div("EwarResistance")
    val agilityBonusDiv get() = div("Agility")
    val velocityBonusDiv get() = div("Velocity")
    val microwarpdriveSignaturePenaltyBonusDiv get() = div("MWDSigPenalty")
    val microwarpdriveSignatureRadiusBonusDiv get() = microwarpdriveSignaturePenaltyBonusDiv
    val microwarpdriveCapacitorBonusDiv get() = div("MWDCap")
    val armorRepairerDurationBonusDiv get() = div("ArmorRepDuration")
    val damageBonusDiv get() = div("DamageBonus")
    val maxRangeBonusDiv get() = div("MaxRange")
    val optimalRangeBonusDiv get() = maxRangeBonusDiv
    /**
     * Builds each sensor type's attribute name from its display name followed by Strength; null
     * for types the mode has no divisor for.
     */
    val sensorStrengthBonusDiv: ValueByEnum<SensorType, AttributeProperty<Double>?>
        get() = valueByEnum { divOrNull("${it.displayName}Strength") }
    val resistanceBonusDiv get() = div("ArmorResonance")
    val resonanceBonusDiv: ValueByEnum<DamageType, AttributeProperty<Double>?>
        get() = valueByEnum { divOrNull("ArmorResonance") }
}

/** A system-wide effect (wormhole, abyssal weather, ...). */
class Environment internal constructor(val fit: Fit, type: EnvironmentType) : EveItem<EnvironmentType>(type, fit.attributes) {
    /**
     * A missing multiplier defaults to 1, and a missing bonus to 0.
     */
    private fun multiplier(name: String) = required(name, 1.0)
    private fun bonus(name: String) = required(name)

    val shieldHitpointsMultiplier get() = multiplier("shieldCapacityMultiplierEnv")
    /**
     * Returns the same property as shieldHitpointsMultiplier; the other aliases below also read
     * the same attribute as the getter they name.
     */
    val shieldHpMultiplier get() = shieldHitpointsMultiplier
    val armorHitpointsMultiplier get() = multiplier("armorHPMultiplierEnv")
    val armorHpMultiplier get() = armorHitpointsMultiplier
    val shieldResistanceBonus get() = valueByEnum<DamageType, AttributeProperty<Double>> { bonus("shieldResistanceBonusEnv") }
    val armorResistanceBonus get() = valueByEnum<DamageType, AttributeProperty<Double>> { bonus("armorResistanceBonusEnv") }
    val resistanceBonus get() = valueByEnum<DamageType, AttributeProperty<Double>> { property(attributes.resistanceBonus[it]) }
    val shieldResistancesMultiplier get() = shieldResistanceBonus[DamageType.EM]
    val armorResistancesPenalty get() = armorResistanceBonus[DamageType.EM]
    val rechargeRateMultiplier get() = multiplier("rechargeRateMultiplierEnv")
    val capacitorRechargeTimeMultiplier get() = rechargeRateMultiplier
    val signatureRadiusMultiplier get() = multiplier("signatureRadiusMultiplierEnv")
    val neutAmountMultiplier get() = multiplier("energyWarfareStrengthMultiplier")
    val missileVelocityMultiplier get() = multiplier("missileVelocityMultiplier")
    val explosionVelocityMultiplier get() = multiplier("aoeVelocityMultiplier")
    val maxVelocityMultiplier get() = multiplier("maxVelocityMultiplierEnv")
    val stasisWebStrengthMultiplier get() = multiplier("stasisWebStrengthMultiplier")
    val agilityMultiplier get() = multiplier("agilityMultiplierEnv")
    val maxTargetingRangeMultiplier get() = multiplier("maxTargetRangeMultiplierEnv")
    val localArmorRepairAmountMultiplier get() = multiplier("armorDamageAmountMultiplier")
    val armorRemoteRepairAmountMultiplier get() = multiplier("armorDamageAmountMultiplierRemote")
    val remoteArmorRepairAmountMultiplier get() = armorRemoteRepairAmountMultiplier
    /**
     * This and the other getters that call property use the typed attribute rather than a lookup
     * by name.
     */
    val localShieldBoostAmountMultiplier get() = property(attributes.shieldBonusMultiplier)
    val shieldRemoteBoostAmountMultiplier get() = multiplier("shieldBonusMultiplierRemote")
    val remoteShieldBoostAmountMultiplier get() = shieldRemoteBoostAmountMultiplier
    val capacitorCapacityMultiplier get() = multiplier("capacitorCapacityMultiplierSystem")
    val energyTransferAmountMultiplier get() = multiplier("energyTransferAmountMultiplier")
    val capTransferredMultiplier get() = energyTransferAmountMultiplier
    val damageMultiplierMultiplier get() = multiplier("damageMultiplierEnv")
    val weaponDamageMultiplier get() = damageMultiplierMultiplier
    val missileAndFighterExplosionRadiusMultiplier get() = multiplier("aoeCloudSizeMultiplier")
    val missileAndVortonProjectorExplosionRadiusMultiplier get() = missileAndFighterExplosionRadiusMultiplier
    val trackingSpeedMultiplier get() = property(attributes.trackingSpeedMultiplier)
    val targetPainterEffectivenessMultiplier get() = multiplier("targetPainterStrengthMultiplier")
    val heatDamageMultiplier get() = multiplier("heatDamageMultiplier")
    val overloadBonusMultiplier get() = multiplier("overloadBonusMultiplier")
    val smartbombRangeMultiplier get() = multiplier("empFieldRangeMultiplier")
    val smartbombDamageMultiplier get() = multiplier("smartbombDamageMultiplier")
    val bombEffectivenessMultiplier get() = multiplier("bombDamageMultiplier")
    val smallWeaponsDamageMultiplier get() = multiplier("smallWeaponDamageMultiplierEnv")
    val virusCoherenceBonus get() = bonus("virusCoherenceBonus")
    val scanProbeStrengthBonus get() = bonus("scanProbeStrengthBonus")
    val scanProbeStrengthMultiplier get() = scanProbeStrengthBonus
    val scanResolutionBonus get() = property(attributes.scanResolutionBonus)
    val miningLaserDurationMultiplier get() = bonus("miningDurationMultiplier")
    val warpSpeedBonus get() = bonus("warpSpeedBonus")
    val localShieldBoosterDurationBonus get() = bonus("shieldBoosterDurationBonus")
    val armorRepairerDurationBonus get() = bonus("armorRepairDurationBonus")
    val localArmorRepairerDurationBonus get() = armorRepairerDurationBonus
    val turretOptimalRangeBonus get() = property(attributes.maxRangeBonus)
    val turretFalloffBonus get() = property(attributes.falloffBonus)
    val maxVelocityBonus get() = property(attributes.maxVelocityBonus)
    val capRechargeBonus get() = bonus("capRechargeBonus")
    val armorHitpointsBonus get() = property(attributes.armorHpBonus)
    val shieldHitpointsBonus get() = property(attributes.shieldHpBonus)
    /**
     * Any non-zero value disallows cloaking; a missing attribute means cloaking is allowed.
     */
    val isCloakingDisallowed: Boolean get() = optional("disallowCloaking")?.doubleValue?.let { it != 0.0 } ?: false
}

/** A skill of a [SkillSet], at its trained level. */
class Skill internal constructor(val skillSet: SkillSet, type: SkillType, level: Int, attributes: Attributes) :
    EveItem<SkillType>(type, attributes) {
    /**
     * Skills get their attributes from the constructor rather than from a fit, and belong to their
     * SkillSet.
     */
    var level: Int by mutableIntStateOf(level)
        internal set
}

/** An item in the cargohold. */
class CargoItem internal constructor(val fit: Fit, val type: EveItemType, amount: Int) {
    /**
     * A cargo item is not an EveItem: it holds only a type and a count, both read by volume.
     */
    var amount: Int by mutableIntStateOf(amount)
        internal set

    /**
     * The unit volume times the count: 500 items of 0.01 each take 5.
     */
    val volume: Double get() = type.volume * amount
}

/**
 * Shared by modules and drone groups; null when the item has no mining amount. The waste
 * probability is stored as a percentage, so 34 becomes 0.34, and missing residue attributes count
 * as 0.
 */
private fun miningInfo(item: ModuleOrDrone<*>): MiningInfo? = with(item) {
    val amount = miningAmount(item) ?: return null
    MiningInfo(
        volumePerCycle = amount,
        residueVolumeMultiplier = propertyOrNull(attributes.miningWastedVolumeMultiplier)?.doubleValue ?: 0.0,
        residueProbability = (propertyOrNull(attributes.miningWasteProbability)?.doubleValue ?: 0.0) / 100,
    )
}

/**
 * For a drone group the per-drone amount is multiplied by the number of drones: 25 from each of 5
 * drones gives 125.
 */
private fun miningAmount(item: ModuleOrDrone<*>): Double? =
    item.propertyOrNull(item.attributes.miningAmount)?.doubleValue?.times(if (item is DroneGroup) item.amount else 1)
