/*
 * Reuses the WarfareBuffs shield boosters warfare bonus as an unbound property reference.
 */
package ixlavik.ui.fiteditor.effectcolumn

import ixlavik.fitting.WarfareBuffs

val ModuleEffectSourcesActiveShieldingBoosterCapacitorNeed = WarfareBuffs::warfareShieldBoostersBonus
