package ixlavik.fitting

import java.util.concurrent.ConcurrentHashMap

/**
 * The command burst bonuses on a fit: of each kind, the strongest of the bursts of its command fits
 * (and its own), as a percentage (0 when none).
 */
class WarfareBuffs internal constructor(private val fit: Fit) {
    /**
     * There is one property per effect name, created at 0 the first time it is asked for. Later
     * calls share that instance.
     */
    private val byEffectName = ConcurrentHashMap<String, AttributeProperty<Double>>()

    internal val properties: Collection<AttributeProperty<Double>> get() = byEffectName.values

    /** The bonus of the burst charge effect with the given name. */
    internal fun property(effectName: String): AttributeProperty<Double> =
        byEffectName.getOrPut(effectName) { AttributeProperty(fit.attributes.warfareBuff1Value, 0.0) }

    val warfareShieldResonanceBonus get() = property("warfareBuffShieldHarmonizingCharge")
    val warfareShieldBoostersBonus get() = property("warfareBuffActiveShieldingCharge")
    val warfareShieldHitpointsBonus get() = property("warfareBuffShieldExtensionCharge")
    val warfareArmorResonanceBonus get() = property("warfareBuffArmorEnergizingCharge")
    val warfareArmorRepairersBonus get() = property("warfareBuffRapidRepairCharge")
    val warfareArmorHitpointsBonus get() = property("warfareBuffArmorReinforcementCharge")
    val warfareScanResolutionBonus get() = property("warfareBuffSensorOptimizationCharge")
    /**
     * Targeting range reads the same burst bonus as scan resolution.
     */
    val warfareTargetingRangeBonus get() = warfareScanResolutionBonus
    val warfareElectronicSuperiorityBonus get() = property("warfareBuffElectronicSuperiorityCharge")
    val warfareSensorStrengthBonus get() = property("warfareBuffElectronicHardeningCharge")
    /**
     * EWAR resistance reads the same burst bonus as sensor strength.
     */
    val warfareEwarResistance get() = warfareSensorStrengthBonus
    val warfareSignatureRadiusBonus get() = property("warfareBuffEvasiveManeuversCharge")
    val warfareTackleRangeBonus get() = property("warfareBuffInterdictionManeuversCharge")
    val warfareSpeedFactorBonus get() = property("warfareBuffRapidDeploymentCharge")
}
