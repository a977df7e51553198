// Replacement for the maker's Compose widgets library (compose.widgets): a tree of expandable nodes.
package compose.widgets

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

/**
 * A node of a [TreeList]: an [Inner] node, which has children, or a [Leaf].
 */
sealed interface TreeListNode<out I, out L> {
    class Inner<out I>(val value: I) : TreeListNode<I, Nothing>
    class Leaf<out L>(val value: L) : TreeListNode<Nothing, L>
}

val <T> TreeListNode<T, T>.value: T
    get() = when (this) {
        is TreeListNode.Inner -> value
        is TreeListNode.Leaf -> value
    }

/**
 * Which inner nodes of a [TreeList] are expanded, and which node is selected. [isUnder] tells
 * whether a node is below an inner node; collapsing a node that hides the selected one selects it
 * instead.
 */
class TreeListState<I, L>(private val isUnder: (TreeListNode.Inner<I>, TreeListNode<I, L>) -> Boolean) {

    private val expandedNodes = mutableStateMapOf<TreeListNode.Inner<I>, Unit>()

    var selectedNode: TreeListNode<I, L>? by mutableStateOf(null)
        private set

    fun isExpanded(node: TreeListNode.Inner<I>) = node in expandedNodes

    fun expand(node: TreeListNode.Inner<I>) {
        expandedNodes[node] = Unit
    }

    fun collapse(node: TreeListNode.Inner<I>) {
        expandedNodes -= node
        if (selectedNode?.let { isUnder(node, it) } == true)
            selectedNode = node
    }

    fun toggleExpanded(node: TreeListNode.Inner<I>) = if (isExpanded(node)) collapse(node) else expand(node)

    fun select(node: TreeListNode<I, L>?) {
        selectedNode = node
    }
}

/**
 * Shows [rootNodes] and, below each expanded inner node, its [children] (asked for once per node),
 * one level deeper.
 */
@Composable
fun <I, L> TreeList(
    state: TreeListState<I, L>,
    rootNodes: List<TreeListNode<I, L>>,
    children: (I) -> List<TreeListNode<I, L>>,
    innerNodeContent: @Composable (node: TreeListNode.Inner<I>, level: Int, expanded: Boolean) -> Unit,
    leafNodeContent: @Composable (node: TreeListNode.Leaf<L>, level: Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(modifier) {
        TreeListNodes(state, rootNodes, 0, children, innerNodeContent, leafNodeContent)
    }
}

@Composable
private fun <I, L> TreeListNodes(
    state: TreeListState<I, L>,
    nodes: List<TreeListNode<I, L>>,
    level: Int,
    children: (I) -> List<TreeListNode<I, L>>,
    innerNodeContent: @Composable (TreeListNode.Inner<I>, Int, Boolean) -> Unit,
    leafNodeContent: @Composable (TreeListNode.Leaf<L>, Int) -> Unit,
) {
    for (node in nodes) key(node) {
        when (node) {
            is TreeListNode.Inner -> {
                val expanded = state.isExpanded(node)
                innerNodeContent(node, level, expanded)
                if (expanded) {
                    val childNodes = remember(node) { children(node.value) }
                    TreeListNodes(state, childNodes, level + 1, children, innerNodeContent, leafNodeContent)
                }
            }
            is TreeListNode.Leaf -> leafNodeContent(node, level)
        }
    }
}
