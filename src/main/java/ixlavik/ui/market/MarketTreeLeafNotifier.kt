package ixlavik.ui.market

import compose.widgets.TreeListNode
import compose.widgets.TreeListState

/**
 * Effect in `MarketTree` that reports the selected node to
 * [onLeafMarketGroupSelected] when it is a leaf.
 */
internal class MarketTreeLeafNotifier(
    private val state: TreeListState<VisualMarketGroup, VisualMarketGroup>,
    private val onLeafMarketGroupSelected: (MarketTreeGroupItem) -> Unit,
) {
    fun notifySelectedLeaf() {
        val node = state.selectedNode
        // A non-leaf selection is ignored, so only leaf groups reach onLeafMarketGroupSelected.
        if (node is TreeListNode.Leaf) {
            onLeafMarketGroupSelected(node.value)
        }
    }
}
