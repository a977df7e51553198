/*
 * Unbound reference to ShipType's name, usable as a one-argument getter function.
 */
package ixlavik.ui

import eve.data.ShipType

internal val shipTypeNameProperty = ShipType::name
