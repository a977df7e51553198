/*
 * Orders booster types by name, ascending, using the name's natural ordering.
 */
package ixlavik.ui

import eve.data.BoosterType

internal val BoosterTypeComparator = compareBy(BoosterType::name)
