/*
 * Unbound reference to ModuleType's name, usable as a one-argument getter function.
 */
package ixlavik.ui

import eve.data.ModuleType

internal val moduleTypeNameProperty = ModuleType::name
