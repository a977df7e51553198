/*
 * Orders subsystem types by the declaration order of their kind enum.
 */
package ixlavik.ui

import eve.data.SubsystemType

internal val SubsystemTypeKindComparator = compareBy<SubsystemType> { it.kind.ordinal }
