/*
 * Unbound reference to DroneType's name, usable as a one-argument getter function.
 */
package ixlavik.ui

import eve.data.DroneType

internal val droneTypeNameProperty = DroneType::name
