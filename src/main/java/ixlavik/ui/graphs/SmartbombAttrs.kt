package ixlavik.ui.graphs

/**
 * Damage attributes of a smartbomb; either value may be null.
 */
private data class SmartbombAttrs(
        override val baseDamage: Double?,
        val optimalRange: Double?
) : DamageAttrs
