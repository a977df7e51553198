/*
 * Unbound reference to ModuleOrDroneType's name, usable as a one-argument getter function.
 */
package ixlavik.ui

import eve.data.ModuleOrDroneType

internal val moduleOrDroneTypeNameProperty = ModuleOrDroneType::name
