/*
 * Points this effect source at the same WarfareBuffs shield boosters warfare bonus reference.
 */
package ixlavik.ui.fiteditor.effectcolumn

import ixlavik.fitting.WarfareBuffs

val ModuleEffectSourcesActiveShieldingBoosterDuration = WarfareBuffs::warfareShieldBoostersBonus
