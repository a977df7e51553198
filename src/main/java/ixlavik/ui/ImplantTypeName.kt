/*
 * Unbound reference to ImplantType's name, usable as a one-argument getter function.
 */
package ixlavik.ui

import eve.data.ImplantType

internal val implantTypeNameProperty = ImplantType::name
