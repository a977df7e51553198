/*
 * Unbound reference to PirateImplantSet's displayName, usable as a getter function.
 */
package ixlavik.ui

import eve.data.PirateImplantSet

internal val pirateImplantSetDisplayNameProperty = PirateImplantSet::displayName
