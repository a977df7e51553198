/*
 * Orders implant types by name, ascending, using the name's natural ordering.
 */
package ixlavik.ui

import eve.data.ImplantType

internal val ImplantTypeComparator = compareBy(ImplantType::name)
