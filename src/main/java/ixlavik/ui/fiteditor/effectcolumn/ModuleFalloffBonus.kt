/*
 * Exposes a function reference that reads a module's falloff bonus property.
 */
package ixlavik.ui.fiteditor.effectcolumn

import ixlavik.fitting.Module

internal val moduleFalloffBonus = Module::falloffBonus
