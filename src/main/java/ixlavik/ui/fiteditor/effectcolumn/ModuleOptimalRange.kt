/*
 * Exposes a function reference that reads a module's optimal range property.
 */
package ixlavik.ui.fiteditor.effectcolumn

import ixlavik.fitting.Module

internal val moduleOptimalRange = Module::optimalRange
