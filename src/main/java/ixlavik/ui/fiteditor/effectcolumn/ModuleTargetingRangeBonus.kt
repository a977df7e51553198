/*
 * Exposes a function reference that reads a module's targeting range bonus property.
 */
package ixlavik.ui.fiteditor.effectcolumn

import ixlavik.fitting.Module

internal val moduleTargetingRangeBonus = Module::targetingRangeBonus
