/*
 * Orders ship types by their marginal cost, highest first.
 */
package ixlavik.ui.tournaments

import eve.data.ShipType

internal class MarginalCostComparator(val marginalCostByShipType: Map<ShipType, Int>) : Comparator<ShipType> {
	/**
	 * Arguments are swapped: costs 5 and 3 give -1, so the 5 sorts first; unmapped types sort
	 * last.
	 */
	override fun compare(a: ShipType, b: ShipType): Int = compareValues(
		marginalCostByShipType[b], marginalCostByShipType[a]
	)
}
