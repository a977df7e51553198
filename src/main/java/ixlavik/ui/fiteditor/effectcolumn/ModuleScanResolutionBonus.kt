/*
 * Exposes a function reference that reads a module's scan resolution bonus property.
 */
package ixlavik.ui.fiteditor.effectcolumn

import ixlavik.fitting.Module

internal val moduleScanResolutionBonus = Module::scanResolutionBonus
