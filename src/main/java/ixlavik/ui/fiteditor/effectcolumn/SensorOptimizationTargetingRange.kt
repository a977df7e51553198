/*
 * Exposes a function reference that reads the warfare buffs' targeting range bonus.
 */
package ixlavik.ui.fiteditor.effectcolumn

import ixlavik.fitting.WarfareBuffs

internal val sensorOptimizationTargetingRange = WarfareBuffs::warfareTargetingRangeBonus
