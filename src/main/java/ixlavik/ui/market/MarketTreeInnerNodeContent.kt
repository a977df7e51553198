/*
 * Renders inner tree nodes by forwarding each call to MarketGroupItem, together with the shared
 * tree state.
 */
package ixlavik.ui.market

import androidx.compose.runtime.Composable
import compose.widgets.TreeListNode
import compose.widgets.TreeListState

internal class MarketTreeInnerNodeContent(
    val state: TreeListState<VisualMarketGroup, VisualMarketGroup>
) : @Composable (TreeListNode.Inner<VisualMarketGroup>, Int, Boolean) -> Unit {

    /**
     * The isExpanded flag from the tree is passed through unchanged.
     */
    @Composable
    override fun invoke(
        treeNode: TreeListNode.Inner<VisualMarketGroup>,
        level: Int,
        isExpanded: Boolean
    ) = MarketGroupItem(state, treeNode, level, isExpanded)
}
