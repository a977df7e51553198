/*
 * Maps warfare buffs to the shared electronic superiority bonus, read here as dampener falloff.
 */
package ixlavik.ui.fiteditor.effectcolumn

import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.WarfareBuffs

val ElectronicSuperiorityRemoteSensorDampenerFalloff: WarfareBuffs.() -> AttributeProperty<Double> =
    WarfareBuffs::warfareElectronicSuperiorityBonus
