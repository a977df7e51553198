/*
 * Exposes a function reference that reads the warfare buffs' shield hitpoints bonus.
 */
package ixlavik.ui.fiteditor.effectcolumn

import ixlavik.fitting.WarfareBuffs

internal val shieldExtensionHitpoints = WarfareBuffs::warfareShieldHitpointsBonus
