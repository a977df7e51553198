package ixlavik.fitting

import eve.data.ChargeType
import eve.data.DroneType
import eve.data.bandwidthUsed
import eve.data.ModuleType
import eve.data.SensorType
import kotlin.math.asinh
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.pow

/** The time to lock a target, in seconds: 40000 / (scanResolution * asinh(signatureRadius)^2). */
fun lockTime(scanResolution: Double, signatureRadius: Double): Double =
    40000 / (scanResolution * asinh(signatureRadius).pow(2))

/** The velocity [time] seconds after starting from standstill towards [maxVelocity]. */
fun velocity(maxVelocity: Double, mass: Double, inertiaModifier: Double, time: Double): Double =
    maxVelocity * (1 - exp(-time * 1_000_000 / (mass * inertiaModifier)))

/** The time, in seconds, to reach the given fraction of the max velocity from standstill. */
fun timeToFractionOfMaxVelocity(mass: Double, inertiaModifier: Double, fraction: Double): Double =
    -ln(1 - fraction) * mass * inertiaModifier / 1_000_000

/** The effectiveness (0 to 1) of an effect at [distance]: full within optimal, then 0.5^((d - optimal) / falloff)^2. */
fun effectivenessAtDistance(distance: Double, optimal: Double, falloff: Double): Double = when {
    // Checked before falloff, so an effect with no falloff still applies fully within its optimal
    // range.
    distance <= optimal -> 1.0
    // Without falloff the effect ends at optimal; this also keeps the formula below from dividing
    // by zero. With optimal 10000, falloff 5000 and distance 15000, effectiveness is 0.5.
    falloff <= 0 -> 0.0
    else -> 0.5.pow(((distance - optimal) / falloff).pow(2))
}

/** The [effect] of this module or drone at [distance], by its optimal and falloff ranges. */
fun ModuleOrDrone<*>.effectAtDistance(distance: Double, effect: () -> Double): Double =
    effect() * effectivenessAtDistance(distance, optimalRange?.doubleValue ?: 0.0, falloffRange?.doubleValue ?: 0.0)

/** By how much a resonance divides the damage taken. */
fun resistFactor(resonance: Double): Double = 1 / resonance

/** How many charges of [chargeType] fit into [moduleType], or null if none. */
fun maxLoadedChargeAmount(moduleType: ModuleType, chargeType: ChargeType): Int? =
    if (chargeType.volume <= 0) null else floor(moduleType.capacity / chargeType.volume).toInt().takeIf { it > 0 }

/** The expected number of cycles a crystal lasts, each cycle damaging it by [volatilityDamage] with [volatilityChance]. */
fun crystalLifeExpectancyCycles(volatilityChance: Double, volatilityDamage: Double): Double =
    1 / (volatilityChance * volatilityDamage)

/** Whether a drone of [droneType] can be used with the given drone bandwidth, drone bay and drone count. */
fun canDroneTypeBeFitted(droneType: DroneType, bandwidth: Double, droneBayCapacity: Int, droneCount: Int): Boolean =
    droneType.bandwidthUsed <= bandwidth && droneType.volume <= droneBayCapacity && droneCount > 0

/** The chance that one ECM jammer of the given strength jams a target. */
private fun singleJamChance(strength: Double, sensorStrength: Double, ecmResistance: Double) =
    if (sensorStrength <= 0) 1.0 else (strength * ecmResistance / sensorStrength).coerceIn(0.0, 1.0)

/**
 * Treats every jammer as independent: the target stays unjammed only if it escapes each one. Two
 * modules at 0.3 each give 1 - 0.7 * 0.7 = 0.51.
 */
private fun combinedChance(
    sensorType: SensorType,
    sensorStrength: Double,
    ecmResistance: Double,
    modules: List<Module>,
    moduleEffect: (Module, SensorType) -> Double,
    drones: List<DroneGroup>,
    droneEffect: (DroneGroup, SensorType) -> Double,
    fractionOfCycle: (ModuleOrDrone<*>) -> Double,
): Double {
    // Starts from certainly not jammed, so with no modules and no drones the result is 0.
    var notJammed = 1.0
    for (module in modules) {
        notJammed *= 1 - singleJamChance(moduleEffect(module, sensorType), sensorStrength, ecmResistance) * fractionOfCycle(module)
    }
    for (drone in drones) {
        // A group of n drones counts as n separate jammers, hence the power; a group with amount 0
        // leaves the product unchanged.
        notJammed *= (1 - singleJamChance(droneEffect(drone, sensorType), sensorStrength, ecmResistance) * fractionOfCycle(drone)).pow(drone.amount)
    }
    return 1 - notJammed
}

/** The chance that the jamming modules and drones jam a target when they cycle. */
fun jamChance(
    targetSensorType: SensorType,
    targetSensorStrength: Double,
    targetEcmResistance: Double,
    jammingModules: List<Module>,
    jammingModuleEffect: (Module, SensorType) -> Double,
    jammingDrones: List<DroneGroup>,
    jammingDroneGroupEffect: (DroneGroup, SensorType) -> Double,
): Double = combinedChance(
    targetSensorType, targetSensorStrength, targetEcmResistance,
    jammingModules, jammingModuleEffect, jammingDrones, jammingDroneGroupEffect,
) { 1.0 }

/** The fraction of time the jamming modules and drones keep a target jammed. */
fun timeFractionJammed(
    targetSensorType: SensorType,
    targetSensorStrength: Double,
    targetEcmResistance: Double,
    jammingModules: List<Module>,
    jammingModuleEffect: (Module, SensorType) -> Double,
    jammingDrones: List<DroneGroup>,
    jammingDroneGroupEffect: (DroneGroup, SensorType) -> Double,
): Double = combinedChance(
    targetSensorType, targetSensorStrength, targetEcmResistance,
    jammingModules, jammingModuleEffect, jammingDrones, jammingDroneGroupEffect,
) { jammer ->
    val cycle = jammer.cycleTime ?: return@combinedChance 1.0
    // Without a jam duration attribute the jam lasts the whole cycle. A 5000 ms jam on a 20000 ms
    // cycle gives 0.25; longer jams are capped at 1.
    val jamDuration = jammer.optional("ecmJamDuration")?.doubleValue ?: cycle
    (jamDuration / cycle).coerceAtMost(1.0)
}

/** The chance that the given (hostile) modules and drones jam this fit. */
fun Fit.jamChance(modules: List<Module> = emptyList(), drones: List<DroneGroup> = emptyList()): Double {
    val sensors = targeting.sensors
    return jamChance(
        sensors.type, sensors.strength.doubleValue, electronicWarfare.ecmResistance.doubleValue,
        modules, { module, type -> module.ecmStrength[type]?.doubleValue ?: 0.0 },
        drones, { drone, type -> drone.ecmStrength[type]?.doubleValue ?: 0.0 },
    )
}

/** A number of spool-up cycles: the maximum the module can reach, or a given number. */
sealed class SpoolupCycles {
    object Maximum : SpoolupCycles()

    class Number(val value: Double) : SpoolupCycles()

    fun valueFor(module: Module): Double = when (this) {
        /**
         * A module that doesn't spool up yields 0 cycles rather than null, so callers always get a
         * number.
         */
        Maximum -> module.maxSpoolupCycles ?: 0.0
        is Number -> value
    }
}
