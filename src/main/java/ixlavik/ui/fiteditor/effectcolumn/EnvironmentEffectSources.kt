/*
 * Defines the effect sources that show how an environment changes a fit's attributes. Most of them
 * pair a composable getter of an `Environment`'s `AttributeProperty<Double>` with a description
 * and a formatter, all inside an `EnvironmentPropertyEffectSource`. `multiplierProperty` formats
 * the value as a multiplier, `percentageBonusProperty` as a signed percentage, and resistance
 * sources use `asResistanceMultiplier`. Two sources work differently: the cloaking flag is a
 * hand-written `DisplayedEffectSource`, and the abyssal groups delegate to
 * `AbyssalEnvironmentPropertiesEffectSource`. All sources are object-level values, built once when
 * the object is first used and shared by every caller.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import eve.data.DamageType
import eve.data.asIntNumber
import eve.data.asPercentage
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Environment
import ixlavik.fitting.Fit

@Suppress("unused", "LocalVariableName")
internal object EnvironmentEffectSources {
    // Inverted multipliers (where a lower value is better) are mirrored around 1 before display
    fun multiplierProperty(
        property: @Composable (Environment) -> AttributeProperty<Double>,
        isInverted: Boolean = false,
        description: String
    ) =
        EnvironmentPropertyEffectSource(property, description) { value, _ -> multiplierAsPercentage(if (isInverted) 2 - value else value) }

    /**
     * The raw value goes straight to `asPercentage` with zero fraction digits and a forced sign.
     * Unlike `multiplierProperty`, it does no mirroring and never calls `multiplierAsPercentage`,
     * so getters passed here must already hold a bonus-style value.
     */
    fun percentageBonusProperty(property: @Composable (Environment) -> AttributeProperty<Double>, description: String) =
        EnvironmentPropertyEffectSource(property, description) { value, _ -> value.asPercentage(0, signed = true) }

    /**
     * The plain multipliers from here on all share the `multiplierProperty` formatting. Only the
     * agility source sets `isInverted`.
     */
    val SHIELD_HP_MULTIPLIER_PROPERTY = multiplierProperty({ it.shieldHpMultiplier }, description = "shield hitpoints")
    val ARMOR_HP_MULTIPLIER_PROPERTY = multiplierProperty({ it.armorHpMultiplier }, description = "armor hitpoints")
    /**
     * Resistance multipliers are built directly rather than through `multiplierProperty`, because
     * they need `asResistanceMultiplier` instead of the plain multiplier format.
     */
    val SHIELD_RESISTANCES_MULTIPLIER_PROPERTY = EnvironmentPropertyEffectSource(
        { it.shieldResistancesMultiplier },
        description = "shield resistances",
    ) { value, _ -> asResistanceMultiplier(value) }

    /**
     * Although this getter is called a penalty, it is formatted exactly like the shield resistance
     * multiplier above, with no inversion.
     */
    val ARMOR_RESISTANCES_PENALTY_PROPERTY = EnvironmentPropertyEffectSource(
        { it.armorResistancesPenalty },
        description = "armor resistances",
    ) { value, _ -> asResistanceMultiplier(value) }

    val CAPACITOR_RECHARGE_TIME_MULTIPLIER_PROPERTY = multiplierProperty({ it.capacitorRechargeTimeMultiplier }, description = "capacitor recharge time")
    val SIGNATURE_RADIUS_MULTIPLIER_PROPERTY = multiplierProperty({ it.signatureRadiusMultiplier }, description = "signature radius")
    val NEUT_AMOUNT_MULTIPLIER_PROPERTY = multiplierProperty({ it.neutAmountMultiplier }, description = "energy neutralized")
    val MISSILE_VELOCITY_MULTIPLIER_PROPERTY = multiplierProperty({ it.missileVelocityMultiplier }, description = "missile velocity")
    val EXPLOSION_VELOCITY_MULTIPLIER_PROPERTY = multiplierProperty({ it.explosionVelocityMultiplier }, description = "explosion velocity")
    val MAX_VELOCITY_MULTIPLIER_PROPERTY = multiplierProperty({ it.maxVelocityMultiplier }, description = "max. velocity")
    val STASIS_WEB_STRENGTH_MULTIPLIER_PROPERTY = multiplierProperty({ it.stasisWebStrengthMultiplier }, description = "stasis webifier velocity factor")
    /**
     * Agility is the only inverted multiplier. A value of 0.9 becomes 2 - 0.9 = 1.1 before it
     * reaches `multiplierAsPercentage`, and a value of 1.2 becomes 0.8.
     */
    val AGILITY_MULTIPLIER_PROPERTY = multiplierProperty({ it.agilityMultiplier }, isInverted = true, description = "agility")
    val MAX_TARGETING_RANGE_MULTIPLIER_PROPERTY = multiplierProperty({ it.maxTargetingRangeMultiplier }, description = "targeting range")
    val LOCAL_ARMOR_REPAIR_AMOUNT_MULTIPLIER_PROPERTY = multiplierProperty({ it.localArmorRepairAmountMultiplier }, description = "local armor repaired")
    val REMOTE_ARMOR_REPAIR_AMOUNT_MULTIPLIER_PROPERTY = multiplierProperty({ it.remoteArmorRepairAmountMultiplier }, description = "remote armor repaired")
    val LOCAL_SHIELD_BOOST_AMOUNT_MULTIPLIER_PROPERTY = multiplierProperty({ it.localShieldBoostAmountMultiplier }, description = "local shield boosted")
    val REMOTE_SHIELD_BOOST_AMOUNT_MULTIPLIER_PROPERTY = multiplierProperty({ it.remoteShieldBoostAmountMultiplier }, description = "remote shield boosted")
    val CAPACITOR_CAPACITY_MULTIPLIER_PROPERTY = multiplierProperty({ it.capacitorCapacityMultiplier }, description = "capacitor capacity")
    val CAP_TRANSFERRED_MULTIPLIER_PROPERTY = multiplierProperty({ it.capTransferredMultiplier }, description = "capacitor transferred")
    val WEAPON_DAMAGE_MULTIPLIER_PROPERTY = multiplierProperty({ it.weaponDamageMultiplier }, description = "weapon and drone damage")
    /**
     * This sits beside the missile-and-fighter explosion radius source further down. Each reads
     * its own environment property, so both can appear independently.
     */
    val MISSILE_AND_VORTON_PROJECTOR_EXPLOSION_RADIUS_MULTIPLIER = multiplierProperty(
        { it.missileAndVortonProjectorExplosionRadiusMultiplier },
        description = "missile and Vorton projector explosion radius",
    )
    val TRACKING_SPEED_MULTIPLIER_PROPERTY = multiplierProperty({ it.trackingSpeedMultiplier }, description = "turret and drone tracking speed")
    val TARGET_PAINTER_EFFECTIVENESS_MULTIPLIER = multiplierProperty({ it.targetPainterEffectivenessMultiplier }, description = "targe painter effectiveness")
    val HEAT_DAMAGE_MULTIPLIER_PROPERTY = multiplierProperty({ it.heatDamageMultiplier }, description = "heat damage taken by overheated modules")
    val OVERLOAD_BONUS_MULTIPLIER_PROPERTY = multiplierProperty({ it.overloadBonusMultiplier }, description = "to effect of overheating modules")
    val SMARTBOMB_RANGE_MULTIPLIER_PROPERTY = multiplierProperty({ it.smartbombRangeMultiplier }, description = "smartbomb range")
    val SMARTBOMB_DAMAGE_MULTIPLIER_PROPERTY = multiplierProperty({ it.smartbombDamageMultiplier }, description = "smartbomb damage")
    val BOMB_EFFECTIVENESS_MULTIPLIER_PROPERTY = multiplierProperty({ it.bombEffectivenessMultiplier }, description = "bomb damage and effectiveness")
    val SMALL_WEAPONS_DAMAGE_MULTIPLIER_PROPERTY = multiplierProperty({ it.smallWeaponsDamageMultiplier }, description = "small weapons damage")

    /**
     * Looks up the `resistanceBonus` entry for one damage type. The description is the type's
     * `displayNameLowercase` followed by " resistances", and the value is formatted like the other
     * resistance sources.
     */
    private fun resistanceBonusProperty(damageType: DamageType) = EnvironmentPropertyEffectSource(
        { it.resistanceBonus[damageType] },
        description = damageType.displayNameLowercase + " resistances",
    ) { value, _ -> asResistanceMultiplier(value) }

    /**
     * Each of the four damage types used here gets its own source, built by the same private
     * factory.
     */
    val EM_RESISTANCE_BONUS_PROPERTY = resistanceBonusProperty(DamageType.EM)
    val THERMAL_RESISTANCE_BONUS_PROPERTY = resistanceBonusProperty(DamageType.THERMAL)
    val KINETIC_RESISTANCE_BONUS_PROPERTY = resistanceBonusProperty(DamageType.KINETIC)
    val EXPLOSIVE_RESISTANCE_BONUS_PROPERTY = resistanceBonusProperty(DamageType.EXPLOSIVE)
    /**
     * Virus coherence is shown as a signed integer through `asIntNumber`, not as a percentage or a
     * multiplier.
     */
    val VIRUS_COHERENCE_BONUS_PROPERTY = EnvironmentPropertyEffectSource(
        { it.virusCoherenceBonus }, description = "virus coherence",
    ) { value, _ -> value.asIntNumber(signed = true) }

    val SCAN_PROBE_STRENGTH_MULTIPLIER_PROPERTY = percentageBonusProperty({ it.scanProbeStrengthMultiplier }, description = "scan probe strength")
    /**
     * There is no numeric property here, only the `isCloakingDisallowed` flag. The fixed
     * description "disallowed" is combined with the value text "Cloaking".
     */
    val CLOAKING_DISALLOWED_PROPERTY = object : DisplayedEffectSource<EnvironmentInfo>("disallowed") {
        @Composable
        override fun valueOrMissingText(fit: Fit, affectingItemInfo: EnvironmentInfo, isCellDisplay: Boolean): ValueOrMissing? =
            if (affectingItemInfo.environment.isCloakingDisallowed) Value("Cloaking") else null
    }

    val MISSILE_AND_FIGHTER_EXPLOSION_RADIUS_MULTIPLIER = multiplierProperty(
        { it.missileAndFighterExplosionRadiusMultiplier },
        description = "missile and fighter explosion radius",
    )

    /**
     * From here to the shield hitpoints bonus, every source uses the signed-percentage formatter,
     * including duration and recharge-time bonuses.
     */
    val SCAN_RESOLUTION_BONUS_PROPERTY = percentageBonusProperty({ it.scanResolutionBonus }, description = "scan resolution")
    val MINING_LASER_DURATION_MULTIPLIER_PROPERTY = percentageBonusProperty({ it.miningLaserDurationMultiplier }, description = "mining laser duration")
    val WARP_SPEED_BONUS_PROPERTY = percentageBonusProperty({ it.warpSpeedBonus }, description = "warp speed")

    val LOCAL_SHIELD_BOOSTER_DURATION_BONUS_PROPERTY = percentageBonusProperty(
        { it.localShieldBoosterDurationBonus },
        description = "local shield booster duration",
    )

    val LOCAL_ARMOR_REPAIRER_DURATION_BONUS_PROPERTY = percentageBonusProperty(
        { it.localArmorRepairerDurationBonus },
        description = "local armor repairer duration",
    )

    val TURRET_OPTIMAL_RANGE_BONUS_PROPERTY = percentageBonusProperty({ it.turretOptimalRangeBonus }, description = "turret optimal range")
    val TURRET_FALLOFF_BONUS_PROPERTY = percentageBonusProperty({ it.turretFalloffBonus }, description = "turret falloff")
    val MAX_VELOCITY_BONUS_PROPERTY = percentageBonusProperty({ it.maxVelocityBonus }, description = "max. velocity")
    val CAPACITOR_RECHARGE_TIME_BONUS_PROPERTY = percentageBonusProperty({ it.capRechargeBonus }, description = "capacitor recharge time")
    val ARMOR_HP_BONUS_PROPERTY = percentageBonusProperty({ it.armorHitpointsBonus }, description = "armor hitpoints")
    val SHIELD_HP_BONUS_PROPERTY = percentageBonusProperty({ it.shieldHitpointsBonus }, description = "shield hitpoints")

    /**
     * Uses the trailing lambda as `bonusProperty`. The penalty is the EM entry of
     * `shieldResistanceBonus`, and `isPenaltyResistance` is true so the penalty is treated as a
     * resistance.
     */
    val ABYSSAL_ELECTRICAL_STORM_PROPERTIES = abyssalEnvironmentProperties(
        penaltyProperty = { it.shieldResistanceBonus[DamageType.EM] },
        isPenaltyResistance = true,
    ) { it.capRechargeBonus }

    /**
     * Here the bonus getter is passed positionally after the two named arguments. It still binds
     * to the third parameter, `bonusProperty`, because the named arguments sit in their own
     * positions.
     */
    val ABYSSAL_PLASMA_FIRESTORM_PROPERTIES = abyssalEnvironmentProperties(
        penaltyProperty = { it.shieldResistanceBonus[DamageType.THERMAL] },
        isPenaltyResistance = true,
        { it.armorHitpointsBonus },
    )

    /**
     * Follows the same pattern as the plasma firestorm group, using the explosive shield
     * resistance as the penalty and shield hitpoints as the bonus.
     */
    val ABYSSAL_GAMMA_RAY_AFTERGLOW_PROPERTIES = abyssalEnvironmentProperties(
        penaltyProperty = { it.shieldResistanceBonus[DamageType.EXPLOSIVE] },
        isPenaltyResistance = true,
        { it.shieldHitpointsBonus },
    )

    /**
     * The penalty is the kinetic shield resistance, paired with the scan resolution bonus.
     */
    val ABYSSAL_EXOTIC_PARTICLE_STORM_PROPERTIES = abyssalEnvironmentProperties(
        penaltyProperty = { it.shieldResistanceBonus[DamageType.KINETIC] },
        isPenaltyResistance = true,
        { it.scanResolutionBonus },
    )

    /**
     * `isPenaltyResistance` is false because the penalty, turret optimal range, is not a
     * resistance. This is the only abyssal group shown with a non-resistance penalty.
     */
    val ABYSSAL_DARK_MATTER_FIELD_PROPERTIES = abyssalEnvironmentProperties(
        penaltyProperty = { it.turretOptimalRangeBonus },
        isPenaltyResistance = false,
    ) { it.maxVelocityBonus }

    fun abyssalEnvironmentProperties(
        penaltyProperty: (Environment) -> AttributeProperty<Double>,
        isPenaltyResistance: Boolean,
        bonusProperty: (Environment) -> AttributeProperty<Double>,
    ): DisplayedEffectSource<EnvironmentInfo> = AbyssalEnvironmentPropertiesEffectSource(penaltyProperty, bonusProperty, isPenaltyResistance)
}
