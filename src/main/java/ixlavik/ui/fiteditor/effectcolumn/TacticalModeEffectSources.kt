/*
 * Defines the effect sources for tactical-mode bonuses. Each one pairs a composable selector,
 * which picks a nullable AttributeProperty<Double> from a TacticalMode, with the text shown for
 * it. Every entry is built through doubleProperty, which wraps the pair in a
 * TacticalModePropertyEffectSource whose formatter passes the value to propertyValueAsText. When
 * asked, the formatter first inverts the value with the POST_DIVIDE operation. Small helper
 * builders fix the selector for groups of entries, so entries in a group differ only in their
 * description.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import eve.data.AttributeModifier
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.TacticalMode

/**
 * Every entry is a val, so all of them are built together when the object is first used.
 */
object TacticalModeEffectSources {
    /**
     * All four resistance entries read mode.resistanceBonusDiv and are inverted, so they show the
     * same number under different text.
     */
    val SHIELD_RESISTANCE_BONUS_PROPERTY =
        resistanceBonusProperty("bonus to all shield resistances")

    val ARMOR_RESISTANCE_BONUS_PROPERTY =
        resistanceBonusProperty("bonus to all armor resistances")

    val SHIELD_AND_ARMOR_RESISTANCE_BONUS_PROPERTY =
        resistanceBonusProperty("bonus to all shield and armor resistances")

    val ARMOR_AND_HULL_RESISTANCE_BONUS_PROPERTY =
        resistanceBonusProperty("bonus to all armor and hull resistances")

    /**
     * Passing true inverts the divisor before formatting; each entry described as a reduction does
     * this.
     */
    val SIGNATURE_RADIUS_BONUS_PROPERTY =
        doubleProperty({ mode -> mode.signatureRadiusBonusDiv }, "reduction in signature radius", true)

    /**
     * The four damage entries share damageBonusDiv and show the value as stored, without
     * inversion.
     */
    val ROCKET_AND_LIGHT_MISSILE_DAMAGE_BONUS_PROPERTY =
        damageBonusProperty("bonus to Rocket and Light Missile damage")

    val SMALL_PROJECTILE_TURRET_DAMAGE_BONUS_PROPERTY =
        damageBonusProperty("bonus to small projectile turret damage")

    val SMALL_ENERGY_TURRET_DAMAGE_BONUS_PROPERTY =
        damageBonusProperty("bonus to small energy turret damage")

    val SMALL_HYBRID_TURRET_DAMAGE_BONUS_PROPERTY =
        damageBonusProperty("bonus to small hybrid turret damage")

    /**
     * Missile velocity reads the same optimalRangeBonusDiv as the two turret optimal range entries
     * below.
     */
    val ROCKET_AND_LIGHT_MISSILE_VELOCITY_BONUS_PROPERTY =
        optimalRangeBonusProperty("bonus to Rocket and Light Missile velocity")

    val SMALL_ENERGY_TURRET_OPTIMAL_RANGE_BONUS_PROPERTY =
        optimalRangeBonusProperty("bonus to small energy turret optimal range")

    val SMALL_HYBRID_TURRET_OPTIMAL_RANGE_BONUS_PROPERTY =
        optimalRangeBonusProperty("bonus to small hybrid turret optimal range")

    /**
     * Tracking has its own divisor and is shown without inversion.
     */
    val SMALL_PROJECTILE_TURRET_TRACKING_BONUS_PROPERTY =
        doubleProperty({ mode -> mode.smallProjectileTurretTrackingBonusDiv }, "bonus to small projectile turret tracking")

    val SENSOR_STRENGTH_BONUS_PROPERTY =
        doubleProperty({ mode -> TacticalModeEffectSourcesSENSOR_STRENGTH_BONUS_PROPERTY(mode) }, "bonus to sensor strength")

    val TARGETING_RANGE_BONUS_PROPERTY =
        doubleProperty({ mode -> mode.targetingRangeBonusDiv }, "bonus to targeting range")

    /**
     * EWAR resistance is inverted even though its text says bonus, like agility below.
     */
    val EWAR_RESISTANCE_BONUS_PROPERTY =
        doubleProperty({ mode -> mode.ewarResistanceBonusDiv }, "bonus to ewar resistance", true)

    /**
     * The three velocity entries share velocityBonusDiv and are not inverted.
     */
    val MAX_VELOCITY_BONUS_PROPERTY =
        velocityProperty("bonus to ship maximum velocity")

    val AFTERBURNER_AND_MICROWARPDRIVE_SPEED_BOOST_BONUS_PROPERTY =
        velocityProperty("bonus to AB and MWD speed boost")

    val MICROWARPDRIVE_SPEED_BOOST_BONUS_PROPERTY =
        velocityProperty("bonus to MWD speed boost")

    /**
     * The inertia entry reads agilityBonusDiv and inverts it.
     */
    val INERTIA_MODIFIER_BONUS_PROPERTY =
        doubleProperty({ mode -> mode.agilityBonusDiv }, "bonus to agility", true)

    val MICROWARPDRIVE_SIGNATURE_RADIUS_BONUS_PROPERTY =
        doubleProperty({ mode -> mode.microwarpdriveSignatureRadiusBonusDiv }, "reduction in MWD signature radius penalty", true)

    val ARMOR_REPAIRER_DURATION_BONUS_PROPERTY =
        doubleProperty({ mode -> mode.armorRepairerDurationBonusDiv }, "reduction in armor repairer duration", true)

    val MICROWARPDRIVE_CAPACITOR_NEED_BONUS_PROPERTY =
        doubleProperty({ mode -> mode.microwarpdriveCapacitorBonusDiv }, "reduction in MWD capacitor need", true)

    /**
     * When [invertValue] is set, the divisor value is inverted before being shown.
     */
    private fun doubleProperty(
        property: @Composable (TacticalMode) -> AttributeProperty<Double>?,
        description: String,
        invertValue: Boolean = false
    ) = TacticalModePropertyEffectSource<Double>(
        property = property,
        description = description,
        valueFormatter = { value, isCellDisplay ->
            propertyValueAsText(
                if (invertValue) value.invert(AttributeModifier.Operation.POST_DIVIDE) else value,
                isCellDisplay
            )
        }
    )

    /**
     * Each helper fixes the selector and the inversion flag, so callers supply only the
     * description; resistance always inverts.
     */
    private fun resistanceBonusProperty(
        description: String
    ) = doubleProperty({ mode -> mode.resistanceBonusDiv }, description, invertValue = true)

    private fun damageBonusProperty(
        description: String
    ) = doubleProperty({ mode -> mode.damageBonusDiv }, description)

    /**
     * Unlike the other helpers, this one is not private and can be called from outside the object.
     */
    fun optimalRangeBonusProperty(
        description: String
    ) = doubleProperty({ mode -> mode.optimalRangeBonusDiv }, description)

    private fun velocityProperty(
        description: String
    ) = doubleProperty({ mode -> mode.velocityBonusDiv }, description)
}
