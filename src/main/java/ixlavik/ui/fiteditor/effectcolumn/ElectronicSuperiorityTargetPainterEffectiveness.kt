/*
 * Reads the shared electronic superiority bonus from warfare buffs as target painter
 * effectiveness.
 */
package ixlavik.ui.fiteditor.effectcolumn

import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.WarfareBuffs

val ElectronicSuperiorityTargetPainterEffectiveness: WarfareBuffs.() -> AttributeProperty<Double> =
    WarfareBuffs::warfareElectronicSuperiorityBonus
