/*
 * Holds a smartbomb's base damage and optimal range, both optional.
 */
package ixlavik.ui.graphs

internal data class SmartbombAttrs(
        override val baseDamage: Double?,
        val optimalRange: Double?
) : DamageAttrs
