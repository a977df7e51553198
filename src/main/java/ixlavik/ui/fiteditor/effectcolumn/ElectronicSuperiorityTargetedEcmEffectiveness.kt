/*
 * Reads the shared electronic superiority bonus from warfare buffs as targeted ECM effectiveness.
 */
package ixlavik.ui.fiteditor.effectcolumn

import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.WarfareBuffs

val ElectronicSuperiorityTargetedEcmEffectiveness: WarfareBuffs.() -> AttributeProperty<Double> =
    WarfareBuffs::warfareElectronicSuperiorityBonus
