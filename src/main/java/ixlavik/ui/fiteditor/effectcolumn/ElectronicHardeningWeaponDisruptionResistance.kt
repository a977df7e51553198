/*
 * Maps warfare buffs to their EWAR resistance property, the same one used for sensor dampening
 * resistance.
 */
package ixlavik.ui.fiteditor.effectcolumn

import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.WarfareBuffs

val ElectronicHardeningWeaponDisruptionResistance: WarfareBuffs.() -> AttributeProperty<Double> =
    WarfareBuffs::warfareEwarResistance
