/*
 * Holds a vorton projector's optional base damage, optimal range, explosion radius, explosion
 * velocity and damage reduction factor.
 */
package ixlavik.ui.graphs

internal data class VortonProjectorAttrs(
        override val baseDamage: Double?,
        val optimalRange: Double?,
        val explosionRadius: Double?,
        val explosionVelocity: Double?,
        val damageReductionFactor: Double?
) : DamageAttrs
