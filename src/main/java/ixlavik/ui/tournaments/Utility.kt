/*
 * Sorts ship modules into named utility categories for tournament display. Each entry pairs a
 * label with a predicate that decides whether a ModuleType belongs to it, using EveData supplied
 * as context. ECM entries split by the sensor type reported for the module.
 */
package ixlavik.ui.tournaments

import eve.data.EveData
import eve.data.ModuleType
import eve.data.SensorType
import eve.data.typeid.ecmSensorType
import eve.data.typeid.isArmorCommandBurst
import eve.data.typeid.isEcm
import eve.data.typeid.isGuidanceDisruptor
import eve.data.typeid.isInformationCommandBurst
import eve.data.typeid.isRemoteSensorBooster
import eve.data.typeid.isRemoteSensorDampener
import eve.data.typeid.isRemoteTrackingComputer
import eve.data.typeid.isShieldCommandBurst
import eve.data.typeid.isSkirmishCommandBurst
import eve.data.typeid.isStasisGrappler
import eve.data.typeid.isStasisWebifier
import eve.data.typeid.isTargetPainter
import eve.data.typeid.isTrackingDisruptor
import eve.data.typeid.isWarpDisruptionFieldGenerator
import eve.data.typeid.isWarpScrambler

/**
 * The matcher can only be invoked with an EveData in scope, for example inside with(eveData) {
 * matcher(type) }. The typeid checks can be passed as plain function references because their
 * signatures fit this context type.
 */
enum class Utility(val displayName: String, val matcher: context(EveData) (ModuleType) -> Boolean) {
    ARMOR_COMMAND_BURST("Armor Burst", ::isArmorCommandBurst),
    SHIELD_COMMAND_BURST("Shield Burst", ::isShieldCommandBurst),
    SKIRMISH_COMMAND_BURST("Skirmish Burst", ::isSkirmishCommandBurst),
    INFORMATION_COMMAND_BURST("Information Burst", ::isInformationCommandBurst),
    /**
     * Both this entry and the next OR two checks, so one category covers both module kinds, and
     * its label names both with a slash.
     */
    SCRAMBLER("Scrambler/WDFG", { isWarpScrambler(it) || isWarpDisruptionFieldGenerator(it) }),
    WEBIFIER("Web/Grappler", { isStasisWebifier(it) || isStasisGrappler(it) }),
    TARGET_PAINTER("Target Painter", ::isTargetPainter),
    REMOTE_SENSOR_DAMPENERS("Remote Sensor Dampener", ::isRemoteSensorDampener),
    TRACKING_DISRUPTOR("Tracking Disruptor", ::isTrackingDisruptor),
    GUIDANCE_DISRUPTOR("Guidance Disruptor", ::isGuidanceDisruptor),
    /**
     * The label is built from the sensor type's display name plus " ECM". isEcm is tested first,
     * so a module that is not ECM gives false whatever ecmSensorType returns.
     */
    ECM_RADAR(SensorType.RADAR.displayName + " ECM",
        { (isEcm(it) && ecmSensorType(it) == SensorType.RADAR) }),
    ECM_MAGNETOMETRIC(SensorType.MAGNETOMETRIC.displayName + " ECM",
        { (isEcm(it) && ecmSensorType(it) == SensorType.MAGNETOMETRIC) }),
    ECM_GRAVIMETRIC(SensorType.GRAVIMETRIC.displayName + " ECM",
        { (isEcm(it) && ecmSensorType(it) == SensorType.GRAVIMETRIC) }),
    ECM_LADAR(SensorType.LADAR.displayName + " ECM",
        { (isEcm(it) && ecmSensorType(it) == SensorType.LADAR) }),
    // ECM modules without a specific sensor type are multispectral
    ECM_MULTISPECTRAL("Multispectral ECM",
        { (isEcm(it) && ecmSensorType(it) == null) }),
    REMOTE_SENSOR_BOOSTER("Remote Sensor Booster", ::isRemoteSensorBooster),
    REMOTE_TRACKING_COMPUTER("Remote Tracking Computer", ::isRemoteTrackingComputer),
}
