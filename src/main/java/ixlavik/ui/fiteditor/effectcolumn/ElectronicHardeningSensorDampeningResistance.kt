/*
 * Maps warfare buffs to their EWAR resistance property, the same one used for weapon disruption
 * resistance.
 */
package ixlavik.ui.fiteditor.effectcolumn

import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.WarfareBuffs

val ElectronicHardeningSensorDampeningResistance: WarfareBuffs.() -> AttributeProperty<Double> =
    WarfareBuffs::warfareEwarResistance
