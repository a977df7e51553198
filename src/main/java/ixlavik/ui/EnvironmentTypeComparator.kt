/*
 * Orders environment types by name, ascending, using the name's natural ordering.
 */
package ixlavik.ui

import eve.data.EnvironmentType

internal val EnvironmentTypeComparator = compareBy(EnvironmentType::name)
