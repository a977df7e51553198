package ixlavik.fitting

import eve.data.DamageType
import eve.data.SensorType
import eve.data.utils.ValueByEnum
import eve.data.utils.valueByEnum
import kotlin.math.atan
import kotlin.math.sqrt

/** An amount of a resource: how much there is, how much is used and how much is left. */
open class ResourceUse internal constructor(private val totalValue: () -> Double, private val usedValue: () -> Double) {
    val total: Double get() = totalValue()
    val used: Double get() = usedValue()
    /**
     * Negative when more is used than there is, as on an overfitted ship.
     */
    val available: Double get() = total - used
}

/** A resource whose total is a property of the ship. */
class ItemResource internal constructor(val totalProperty: AttributeProperty<*>, usedValue: () -> Double) :
    ResourceUse({ totalProperty.doubleValue }, usedValue)

/** The ship's fitting resources. */
class Fitting internal constructor(fit: Fit) {
    private val ship = fit.ship
    private val attributes = fit.attributes
    private val modules = fit.modules

    // Only online modules use CPU and power. A module with no need for it counts as 0.
    val cpu = ItemResource(ship.property(attributes.cpuOutput)) { modules.all.filter { it.online }.sumOf { it.cpuNeed?.doubleValue ?: 0.0 } }
    val power = ItemResource(ship.property(attributes.powerOutput)) { modules.all.filter { it.online }.sumOf { it.powerNeed?.doubleValue ?: 0.0 } }
    // Rigs use calibration whether or not they are online.
    val calibration = ItemResource(ship.property(attributes.upgradeCapacity)) { modules.rigs.sumOf { it.calibrationNeed?.doubleValue ?: 0.0 } }
    // Hardpoints are taken by every fitted module of the kind, whatever its state.
    val turretHardpoints = ItemResource(ship.property(attributes.turretSlotsLeft)) { modules.all.count { it.type.takesTurretHardpoint }.toDouble() }
    val launcherHardpoints = ItemResource(ship.property(attributes.launcherSlotsLeft)) { modules.all.count { it.type.takesLauncherHardpoint }.toDouble() }
    val slots = Slots()

    inner class Slots internal constructor() {
        val high: AttributeProperty<Int> = ship.property(attributes.hiSlots)
        val medium: AttributeProperty<Int> = ship.property(attributes.medSlots)
        val low: AttributeProperty<Int> = ship.property(attributes.lowSlots)
        val rig: AttributeProperty<Int> = ship.property(attributes.upgradeSlotsLeft)
    }
}

/**
 * One layer of defense (shield, armor or structure) of a ship or drone: its hitpoints and
 * resonances (the fraction of damage of each type that gets through).
 */
open class ItemDefense internal constructor(
    val name: String,
    val hp: AttributeProperty<Double>,
    val resonances: ValueByEnum<DamageType, AttributeProperty<Double>>,
    private val fit: Fit?,
    private val localRepair: (Module) -> Double?,
    private val droneRepair: (DroneGroup) -> Double?,
) {
    /** By how much the resistances divide the damage taken, with damage of all types alike. */
    val resistFactor: Double get() = 1 / resonances.values.map { it.doubleValue }.average()

    /**
     * For example, resonances of 0.5 for every type average to 0.5, so resistFactor is 2 and 1000
     * hp is 2000 ehp.
     */
    fun toEhp(hp: Double): Double = hp * resistFactor

    val ehp: Double get() = toEhp(hp.doubleValue)

    /** Hitpoints repaired per second by the fit's own active modules. */
    val hpRepairedLocally: Double
        get() {
            // An item without a fit repairs nothing.
            val fit = fit ?: return 0.0
            // Assistive modules repair others, so they are left out here and counted in
            // RemoteRepairs.
            return fit.modules.all.filter { it.state >= Module.State.ACTIVE && !fit.engine.eveData.isAssistive(it.type) }
                .sumOf { localRepair(it) ?: 0.0 }
        }

    /** Hitpoints repaired per second by the friendly effects on the fit. */
    val hpRepairedByRemoteEffects: Double
        get() {
            val fit = fit ?: return 0.0
            // The summed repair is scaled by the ship's remote repair effectiveness.
            return fit.friendlyEffects.sumOf { effect ->
                effect.affectingModules.filter { it.state >= Module.State.ACTIVE }.sumOf { localRepair(it) ?: 0.0 } +
                    effect.affectingDrones.filter { it.active }.sumOf { droneRepair(it) ?: 0.0 }
            } * fit.ship.remoteRepairEffectiveness.doubleValue
        }

    val ehpRepairedLocally: Double get() = toEhp(hpRepairedLocally)
    val ehpRepairedByRemoteEffects: Double get() = toEhp(hpRepairedByRemoteEffects)
}

class ShieldDefense internal constructor(item: EveItem<*>, fit: Fit?) : ItemDefense(
    "Shield", item.property(item.attributes.shieldCapacity),
    valueByEnum { item.property(item.attributes.shieldResonance[it]) }, fit,
    { it.shieldHpBoostedPerSecond }, { it.shieldHpRepairedPerSecond },
) {
    /** The time to recharge the shield, in milliseconds. */
    val rechargeTime: AttributeProperty<Double> = item.property(item.attributes.shieldRechargeRate)

    // For example, 1000 hp with a recharge time of 100000 ms peaks at 2.5 * 1000 / 100 = 25 hp per
    // second. A recharge time of 0 or less gives 0.
    val peakRegenHpPerSecond: Double get() = peakRecharge(hp.doubleValue, rechargeTime.doubleValue)
    val peakRegenEhpPerSecond: Double get() = toEhp(peakRegenHpPerSecond)
}

/** The three layers of defense of a ship or drone. */
class Defenses internal constructor(item: EveItem<*>, fit: Fit?) {
    private val attributes = item.attributes

    val shield = ShieldDefense(item, fit)
    /**
     * Armor modules and drones both report through armorHpRepairedPerSecond.
     */
    val armor = ItemDefense(
        "Armor", item.property(attributes.armorHp), valueByEnum { item.property(attributes.armorResonance[it]) }, fit,
        { it.armorHpRepairedPerSecond }, { it.armorHpRepairedPerSecond },
    )
    val structure = ItemDefense(
        "Structure", item.property(attributes.structureHp), valueByEnum { item.property(attributes.structureResonance[it]) }, fit,
        { it.structureHpRepairedPerSecond }, { it.structureHpRepairedPerSecond },
    )

    private val layers get() = listOf(shield, armor, structure)

    val hp: Double get() = layers.sumOf { it.hp.doubleValue }
    /**
     * Each layer is converted with its own resistances before summing, so this is not hp * one
     * factor.
     */
    val ehp: Double get() = layers.sumOf { it.ehp }
}

/** The damage the fit deals with its active weapons and drones. */
class Firepower internal constructor(private val fit: Fit) {
    /**
     * This is every active module. Modules that deal no damage add 0 through the null fallbacks.
     */
    private val weapons get() = fit.modules.all.filter { it.state >= Module.State.ACTIVE }

    val weaponDps: Double get() = weapons.sumOf { it.dps ?: 0.0 }
    val weaponVolleyDamage: Double get() = weapons.sumOf { it.volleyDamage ?: 0.0 }
    val droneDps: Double get() = fit.drones.active.sumOf { it.totalDps ?: 0.0 }
    val droneVolleyDamage: Double get() = fit.drones.active.sumOf { it.volleyDamage ?: 0.0 }
    val totalDps: Double get() = weaponDps + droneDps
    val totalVolleyDamage: Double get() = weaponVolleyDamage + droneVolleyDamage
}

/** Whether the capacitor holds: stable at a level, or lasting a time. */
sealed class CapacitorStability {
    /** The capacitor settles at [minCapacityRelative] (a fraction of its capacity). */
    class Stable(val minCapacityRelative: Double) : CapacitorStability()

    /** The capacitor runs out after [timeUntilDepleted] seconds. */
    class Unstable(val timeUntilDepleted: Double) : CapacitorStability()
}

class Capacitor internal constructor(private val fit: Fit) {
    val capacity: AttributeProperty<Double> = fit.ship.property(fit.attributes.capacitorCapacity)

    /** The time to recharge the capacitor, in milliseconds. */
    val rechargeTime: AttributeProperty<Double> = fit.ship.property(fit.attributes.rechargeRate)

    /** The highest recharge rate, in GJ per second. */
    val peakRechargeRate: Double get() = peakRecharge(capacity.doubleValue, rechargeTime.doubleValue)

    /** The energy used per second (less what cap boosters and friendly transfers add), in GJ per second. */
    val drain: Double
        get() {
            val active = fit.modules.all.filter { it.state >= Module.State.ACTIVE }
            // A module whose rate is null counts as 0.
            val used = active.sumOf { module -> module.perSecond(module.capacitorNeed.doubleValue) ?: 0.0 }
            val boosted = active.sumOf { module ->
                module.loadedCharge?.propertyOrNull(fit.attributes.capacitorBonus)?.let { module.perSecond(it.doubleValue) } ?: 0.0
            }
            val transferred = fit.friendlyEffects.sumOf { effect ->
                effect.affectingModules.filter { it.state >= Module.State.ACTIVE }.sumOf { it.perSecond(it.energyTransferred?.doubleValue) ?: 0.0 }
            }
            // Neutralization is scaled by the ship's resistance multiplier, where 1 means no
            // resistance.
            val neutralized = fit.hostileEffects.sumOf { effect ->
                effect.affectingModules.filter { it.state >= Module.State.ACTIVE }.sumOf { it.perSecond(it.energyNeutralized?.doubleValue) ?: 0.0 } +
                    effect.affectingDrones.filter { it.active }.sumOf { it.energyNeutralizedPerSecond ?: 0.0 }
            } * fit.electronicWarfare.energyNeutralizationResistance.doubleValue
            // Positive means a net loss. Zero or less makes capacitorStability report full and
            // stable.
            return used - boosted - transferred + neutralized
        }

    val stability: CapacitorStability
        get() = capacitorStability(capacity.doubleValue, rechargeTime.doubleValue / 1000, drain)
}

/**
 * Solves the game's capacitor equation, dC/dt = 10 * capacity / rechargeTime * (sqrt(C/capacity) - C/capacity),
 * against a steady [drain] (GJ/s): the level it settles at or, if it can't keep up, the time from
 * full until empty (seconds).
 */
fun capacitorStability(capacity: Double, rechargeTimeSeconds: Double, drain: Double): CapacitorStability {
    // With no net drain, or no capacitor, the level stays at 100%.
    if (drain <= 0 || capacity <= 0) return CapacitorStability.Stable(1.0)
    // With s = sqrt(C/capacity) and d as drain per unit capacity, the equation becomes ds-level
    // dx/dt = a * (s - s²) - d.
    val a = 10 / rechargeTimeSeconds
    val d = drain / capacity
    val k = d / a
    // s - s² peaks at 0.25 (at s = 0.5), so above 0.25 the drain outruns the peak recharge of a /
    // 4 per unit capacity, which is the 2.5 * capacity / time of peakRecharge.
    if (k <= 0.25) {
        // This is the larger root of s² - s + k = 0, the level the capacitor settles at coming
        // down from full. For example, k = 0.16 gives s = 0.8 and a level of 0.64.
        val s = (1 + sqrt(1 - 4 * k)) / 2
        return CapacitorStability.Stable(s * s)
    }
    // Real because k > 0.25 means 4ad > a².
    val root = sqrt(4 * a * d - a * a)
    // This is the integral of the time from s = 1 to s = 0. For example, a = 0.1 and d = 0.05 give
    // root = 0.1 and 40 * atan(1) ≈ 31.4 s.
    return CapacitorStability.Unstable(4 / root * atan(a / root))
}

/** The peak recharge rate per second of a capacitor or shield (2.5 * amount / recharge time). */
internal fun peakRecharge(amount: Double, rechargeTimeMillis: Double) =
    if (rechargeTimeMillis > 0) 2.5 * amount / (rechargeTimeMillis / 1000) else 0.0

class Propulsion internal constructor(fit: Fit) {
    private val ship = fit.ship
    private val attributes = fit.attributes

    val mass: AttributeProperty<Double> = ship.property(attributes.mass)
    val inertiaModifier: AttributeProperty<Double> = ship.property(attributes.agility)
    val baseMaxVelocity: AttributeProperty<Double> = ship.property(attributes.maxVelocity)
    /**
     * When the attribute is missing it defaults to -1, meaning no limit. maxVelocity applies a
     * limit only when it is 0 or more.
     */
    val speedLimit: AttributeProperty<Double> get() = ship.required("speedLimit", -1.0)

    /** The max velocity, capped by the speed limit if there is one. */
    val maxVelocity: Double
        get() = speedLimit.doubleValue.let { limit -> if (limit >= 0) minOf(limit, baseMaxVelocity.doubleValue) else baseMaxVelocity.doubleValue }

    /** The time to align for warp (reach 75% of max velocity), in seconds. */
    val alignTime: Double get() = timeToFractionOfMaxVelocity(mass.doubleValue, inertiaModifier.doubleValue, 0.75)

    /** The warp speed, in AU per second. */
    val warpSpeed: Double
        get() = (ship.property(attributes.baseWarpSpeed).doubleValue.takeIf { it > 0 } ?: 1.0) * ship.warpSpeed.doubleValue
}

class Targeting internal constructor(fit: Fit) {
    private val ship = fit.ship
    private val attributes = fit.attributes

    val targetingRange: AttributeProperty<Double> = ship.property(attributes.maxTargetRange)
    val scanResolution: AttributeProperty<Double> = ship.property(attributes.scanResolution)
    val maxLockedTargets: AttributeProperty<Int> get() = ship.maxLockedTargets

    /** The ship's sensors: the type with the highest strength. */
    val sensors: Sensors
        get() {
            // On a tie, the first type in SensorType order is chosen.
            val type = SensorType.entries.maxBy { ship.property(attributes.sensorStrength[it]).doubleValue }
            return Sensors(type, ship.property(attributes.sensorStrength[type]))
        }

    class Sensors internal constructor(val type: SensorType, val strength: AttributeProperty<Double>)

    /** The time to lock a target of the given signature radius, in seconds. */
    fun lockTime(signatureRadius: Double): Double = lockTime(scanResolution.doubleValue, signatureRadius)
}

/** The ship's resistances to electronic warfare (as multipliers of its strength; 1 is no resistance). */
class ElectronicWarfare internal constructor(fit: Fit) {
    private val ship = fit.ship

    /**
     * Each missing attribute defaults to 1.0, meaning no resistance.
     */
    val energyNeutralizationResistance: AttributeProperty<Double> get() = ship.required("energyWarfareResistance", 1.0)
    val weaponDisruptionResistance: AttributeProperty<Double> get() = ship.required("weaponDisruptionResistance", 1.0)
    val sensorDampenerResistance: AttributeProperty<Double> get() = ship.required("sensorDampenerResistance", 1.0)
    val targetPainterResistance: AttributeProperty<Double> get() = ship.required("targetPainterResistance", 1.0)
    val stasisWebifierResistance: AttributeProperty<Double> get() = ship.required("stasisWebifierResistance", 1.0)
    val ecmResistance: AttributeProperty<Double> get() = ship.required("ECMResistance", 1.0)
}

/** What the fit repairs on others per second with its active remote repair modules and drones. */
class RemoteRepairs internal constructor(private val fit: Fit) {
    /**
     * These are the complement of the modules counted in hpRepairedLocally: active and assistive.
     */
    private val modules get() = fit.modules.all.filter { it.state >= Module.State.ACTIVE && fit.engine.eveData.isAssistive(it.type) }
    private val drones get() = fit.drones.active.filter { fit.engine.eveData.isAssistive(it.type) }

    val shield: Double get() = modules.sumOf { it.shieldHpBoostedPerSecond ?: 0.0 } + drones.sumOf { it.shieldHpRepairedPerSecond ?: 0.0 }
    val armor: Double get() = modules.sumOf { it.armorHpRepairedPerSecond ?: 0.0 } + drones.sumOf { it.armorHpRepairedPerSecond ?: 0.0 }
    val structure: Double get() = modules.sumOf { it.structureHpRepairedPerSecond ?: 0.0 } + drones.sumOf { it.structureHpRepairedPerSecond ?: 0.0 }
    val capacitor: Double get() = modules.sumOf { it.perSecond(it.energyTransferred?.doubleValue) ?: 0.0 }
    /**
     * Only hitpoints count here. Capacitor transfer is left out.
     */
    val total: Double get() = shield + armor + structure
}
