/*
 * Wraps a map from market groups to their visual market groups.
 */
package ixlavik.ui.market

import eve.data.MarketGroup

private class VisualGroupAdjustmentContext(
    val visualGroupByMarketGroup: Map<MarketGroup, VisualMarketGroup>
)
