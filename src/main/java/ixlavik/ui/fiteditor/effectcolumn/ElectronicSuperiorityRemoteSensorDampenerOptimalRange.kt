/*
 * Maps warfare buffs to the electronic superiority bonus, the same property that dampener falloff
 * reads.
 */
package ixlavik.ui.fiteditor.effectcolumn

import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.WarfareBuffs

val ElectronicSuperiorityRemoteSensorDampenerOptimalRange: WarfareBuffs.() -> AttributeProperty<Double> =
    WarfareBuffs::warfareElectronicSuperiorityBonus
