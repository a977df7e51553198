/*
 * Exposes a function reference that reads a module's tracking speed bonus property.
 */
package ixlavik.ui.fiteditor.effectcolumn

import ixlavik.fitting.Module

internal val moduleTrackingSpeedBonus = Module::trackingSpeedBonus
