/*
 * Unbound reference to BoosterType's name, usable as a one-argument getter function.
 */
package ixlavik.ui

import eve.data.BoosterType

internal val boosterTypeNameProperty = BoosterType::name
