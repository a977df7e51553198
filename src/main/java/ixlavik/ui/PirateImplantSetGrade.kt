/*
 * Unbound reference to PirateImplantSet's grade, usable as a one-argument getter function.
 */
package ixlavik.ui

import eve.data.PirateImplantSet

internal val pirateImplantSetGradeProperty = PirateImplantSet::grade
