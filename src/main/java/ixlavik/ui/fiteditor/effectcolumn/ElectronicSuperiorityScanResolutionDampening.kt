/*
 * Reads the shared electronic superiority bonus from warfare buffs as scan resolution dampening.
 */
package ixlavik.ui.fiteditor.effectcolumn

import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.WarfareBuffs

val ElectronicSuperiorityScanResolutionDampening: WarfareBuffs.() -> AttributeProperty<Double> =
    WarfareBuffs::warfareElectronicSuperiorityBonus
