/*
 * Property reference to WarfareBuffs.warfareTackleRangeBonus, built on the Kotlin runtime's
 * one-receiver reference class with the property's name and JVM getter signature.
 */
package ixlavik.ui.fiteditor.effectcolumn

import kotlin.jvm.internal.PropertyReference1Impl

import ixlavik.fitting.WarfareBuffs

private object WarfareTackleRangeBonusReference : PropertyReference1Impl(WarfareBuffs::class.java, "warfareTackleRangeBonus", "getWarfareTackleRangeBonus()Lixlavik/fitting/AttributeProperty;", 0) {
    /**
     * The receiver arrives untyped, so it is cast first; anything that is not a WarfareBuffs makes
     * the cast throw.
     */
    override fun get(receiver: Any?): Any? = (receiver as WarfareBuffs).warfareTackleRangeBonus
}
