/*
 * Unbound reference to PirateImplantSet's name, usable as a one-argument getter function.
 */
package ixlavik.ui

import eve.data.PirateImplantSet

internal val pirateImplantSetNameProperty = PirateImplantSet::name
