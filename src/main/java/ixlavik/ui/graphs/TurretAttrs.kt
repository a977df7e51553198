/*
 * Holds a turret's optional base damage, tracking speed, signature resolution, optimal range and
 * falloff range.
 */
package ixlavik.ui.graphs

internal data class TurretAttrs(
        override val baseDamage: Double?,
        val trackingSpeed: Double?,
        val signatureResolution: Double?,
        val optimalRange: Double?,
        val falloffRange: Double?
) : DamageAttrs
