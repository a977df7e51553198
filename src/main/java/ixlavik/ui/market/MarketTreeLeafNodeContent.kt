/*
 * Renders leaf tree nodes by forwarding each call to MarketGroupItem, together with the shared
 * tree state.
 */
package ixlavik.ui.market

import androidx.compose.runtime.Composable
import compose.widgets.TreeListNode
import compose.widgets.TreeListState

internal class MarketTreeLeafNodeContent(
    val state: TreeListState<VisualMarketGroup, VisualMarketGroup>
) : @Composable (TreeListNode.Leaf<VisualMarketGroup>, Int) -> Unit {

    /**
     * Leaves cannot be expanded, so false is always passed as the expanded flag.
     */
    @Composable
    override fun invoke(
        treeNode: TreeListNode.Leaf<VisualMarketGroup>,
        level: Int,
    ) = MarketGroupItem(state, treeNode, level, false)
}
