/*
 * Exposes a function reference that reads the warfare buffs' scan resolution bonus.
 */
package ixlavik.ui.fiteditor.effectcolumn

import ixlavik.fitting.WarfareBuffs

internal val sensorOptimizationScanResolution = WarfareBuffs::warfareScanResolutionBonus
