/*
 * Orders tactical mode types by the natural ordering of their kind.
 */
package ixlavik.ui

import eve.data.TacticalModeType

internal val TacticalModeKindComparator = compareBy<TacticalModeType>(TacticalModeType::kind)
