/*
 * Exposes a function reference that reads the warfare buffs' shield resonance bonus.
 */
package ixlavik.ui.fiteditor.effectcolumn

import ixlavik.fitting.WarfareBuffs

internal val shieldHarmonizingResistance = WarfareBuffs::warfareShieldResonanceBonus
