/*
 * Describes one composition ship: its type id, whether it is active, and an optional stored fit.
 */
package ixlavik.formats

import ixlavik.storage.StoredFit

data class CompositionShipData(val shipTypeId: Int, val active: Boolean, val fit: StoredFit?)
