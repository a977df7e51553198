/*
 * Reads a Module's missileFlightTimeBonus through a hand-built property reference object.
 */
package ixlavik.ui.fiteditor.effectcolumn

import kotlin.jvm.internal.PropertyReference1Impl
import ixlavik.fitting.Module

internal object MissileFlightTimeBonusReference : PropertyReference1Impl(
    Module::class.java, "missileFlightTimeBonus", "getMissileFlightTimeBonus()Lixlavik/fitting/AttributeProperty;", 0
) {
    /**
     * A receiver that is not a Module fails the cast with ClassCastException.
     */
    override fun get(receiver: Any?): Any? {
        return (receiver as Module).missileFlightTimeBonus
    }
}
