/*
 * Reads a Module's explosionRadiusBonus through a hand-built property reference object.
 */
package ixlavik.ui.fiteditor.effectcolumn

import kotlin.jvm.internal.PropertyReference1Impl
import ixlavik.fitting.Module

internal object ExplosionRadiusBonusReference : PropertyReference1Impl(
    Module::class.java, "explosionRadiusBonus", "getExplosionRadiusBonus()Lixlavik/fitting/AttributeProperty;", 0
) {
    /**
     * A receiver that is not a Module fails the cast with ClassCastException.
     */
    override fun get(receiver: Any?): Any? {
        return (receiver as Module).explosionRadiusBonus
    }
}
