/*
 * Exposes a function reference that reads a module's missile velocity bonus property.
 */
package ixlavik.ui.fiteditor.effectcolumn

import ixlavik.fitting.Module

internal val moduleMissileVelocityBonus = Module::missileVelocityBonus
