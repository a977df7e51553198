/*
 * Maps warfare buffs to their sensor strength bonus property through an unbound member reference.
 */
package ixlavik.ui.fiteditor.effectcolumn

import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.WarfareBuffs

val ElectronicHardeningSensorStrength: WarfareBuffs.() -> AttributeProperty<Double> =
    WarfareBuffs::warfareSensorStrengthBonus
