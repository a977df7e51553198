/*
 * Exposes a function reference that reads a module's optimal range bonus property.
 */
package ixlavik.ui.fiteditor.effectcolumn

import ixlavik.fitting.Module

internal val moduleOptimalRangeBonus = Module::optimalRangeBonus
