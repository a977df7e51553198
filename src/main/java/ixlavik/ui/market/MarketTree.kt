package ixlavik.ui.market

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import compose.input.onMousePress
import compose.widgets.ContentWithScrollbar
import compose.widgets.TreeList
import compose.widgets.TreeListNode
import compose.widgets.TreeListState
import compose.widgets.value
import eve.data.EveData
import eve.data.EveItemType
import eve.data.MarketGroup
import eve.data.MarketGroups
import ixlavik.IxlavikContext
import ixlavik.ui.EveItemTypeInfo
import ixlavik.ui.Icons
import ixlavik.ui.IxlavikTheme

/**
 * A group of the market tree whose items can be listed.
 */
interface MarketTreeGroupItem {
    /**
     * The market group this item stands for, and the item types listed for it.
     */
    val marketGroup: MarketGroup
    val itemTypes: List<EveItemType>
}

/**
 * A group of the market tree that is not one of the game's market groups.
 */
class SyntheticMarketGroup(val name: String)

/**
 * The visual groups of [parent]'s market group's children.
 */
internal fun buildChildren(
    parent: VisualMarketGroup,
    eveData: EveData,
    marketGroups: MarketGroups,
    itemFilter: ((EveItemType) -> Boolean)?,
) = visualMarketGroups(
    parent.marketGroup.children, parent, eveData, marketGroups, itemFilter,
    parent.leaveRoomForExpandCollapseIcon, parent.showMarketGroupIcon
)

/**
 * The visual groups of [groups] that have items passing [itemFilter], sorted by name.
 */
internal fun visualMarketGroups(
    groups: List<MarketGroup>,
    parent: VisualMarketGroup?,
    eveData: EveData,
    marketGroups: MarketGroups,
    itemFilter: ((EveItemType) -> Boolean)?,
    leaveRoomForExpandCollapseIcon: Boolean,
    showMarketGroupIcon: Boolean,
): List<VisualMarketGroup> = groups
    .map {
        // The filter and icon flags are handed to every group. Groups left with no items passing
        // the filter are dropped before sorting.
        VisualMarketGroup(
            eveData, marketGroups, it,
            parent = parent,
            leaveRoomForExpandCollapseIcon = leaveRoomForExpandCollapseIcon,
            showMarketGroupIcon = showMarketGroupIcon,
            itemFilter = itemFilter,
        )
    }
    .filterNot { it.isEmpty() }
    .sortedBy { it.name }

/**
 * The nodes of the market tree, one per visual group, so that nodes can be expanded before they
 * are shown.
 */
private class MarketTreeNodes(rootGroups: List<VisualMarketGroup>) {
    /**
     * Caches one node per group, so the nodes expanded before display are the very ones TreeList
     * is later given.
     */
    private val nodeByGroup = mutableMapOf<VisualMarketGroup, TreeListNode<VisualMarketGroup, VisualMarketGroup>>()

    fun node(group: VisualMarketGroup) = nodeByGroup.getOrPut(group) {
        // A group with no visible children becomes a leaf, so it gets no expand/collapse toggle.
        if (group.children.isEmpty()) TreeListNode.Leaf(group) else TreeListNode.Inner(group)
    }

    fun children(group: VisualMarketGroup) = group.children.map(::node)

    val roots = rootGroups.map(::node)

    /**
     * Recurses only into inner nodes, since leaves have nothing to expand.
     */
    fun expandAll(state: TreeListState<VisualMarketGroup, VisualMarketGroup>, nodes: List<TreeListNode<VisualMarketGroup, VisualMarketGroup>> = roots) {
        for (node in nodes) {
            if (node is TreeListNode.Inner) {
                state.expand(node)
                expandAll(state, children(node.value))
            }
        }
    }
}

/**
 * The tree of market groups with items passing [includeItem]; choosing a leaf group reports it to
 * [onLeafMarketGroupSelected]. When [highlighted] (e.g. while searching), all groups are expanded,
 * so the matching items' groups show.
 */
@Composable
fun MarketTree(
    onLeafMarketGroupSelected: (MarketTreeGroupItem) -> Unit,
    includeItem: (EveItemType) -> Boolean,
    highlighted: Boolean,
    modifier: Modifier = Modifier,
) {
    val eveData = IxlavikContext.eveData
    // Rebuilt when the state includeItem reads (e.g. the search result) changes
    val nodes by remember(includeItem) {
        // derivedStateOf rebuilds the tree whenever the state read by includeItem changes, not
        // only when includeItem itself changes.
        derivedStateOf {
            val marketGroups = eveData.marketGroups
            MarketTreeNodes(visualMarketGroups(marketGroups.rootGroups, null, eveData, marketGroups, includeItem, true, true))
        }
    }
    // highlighted is read only when a new state is created, i.e. when the nodes change. Changing
    // it alone neither expands nor collapses.
    val state = remember(nodes) {
        TreeListState<VisualMarketGroup, VisualMarketGroup> { group, node -> group.value.isAncestorOf(node.value) }
            .also { if (highlighted) nodes.expandAll(it) }
    }
    // Restarts whenever the state or the callback changes. Every change of the selected node is
    // passed to the notifier, which reports leaves.
    LaunchedEffect(state, onLeafMarketGroupSelected) {
        val notifier = MarketTreeLeafNotifier(state, onLeafMarketGroupSelected)
        snapshotFlow { state.selectedNode }.collect { notifier.notifySelectedLeaf() }
    }

    // The node contents are called, not passed: a class implementing a composable function type
    // cannot be invoked through that type.
    val innerNodeContent = MarketTreeInnerNodeContent(state)
    val leafNodeContent = MarketTreeLeafNodeContent(state)
    ContentWithScrollbar(modifier) {
        TreeList(
            state,
            nodes.roots,
            nodes::children,
            { node, level, expanded -> innerNodeContent(node, level, expanded) },
            { node, level -> leafNodeContent(node, level) },
            modifier = Modifier.verticalScroll(scrollState).padding(bottom = IxlavikTheme.spacing.verticalEdgeMargin),
        )
    }
}

/**
 * A row of the market tree: pressing it selects it, and expands or collapses an inner node.
 */
@Composable
internal fun MarketGroupItem(
    state: TreeListState<VisualMarketGroup, VisualMarketGroup>,
    treeNode: TreeListNode<VisualMarketGroup, VisualMarketGroup>,
    level: Int,
    isExpanded: Boolean,
) {
    val group = treeNode.value
    Row(
        Modifier
            .fillMaxWidth()
            .background(if (state.selectedNode == treeNode) IxlavikTheme.colors.tabbedBoxSelectedBackground() else Color.Transparent)
            .onMousePress {
                // Selects before toggling, so pressing an inner node both selects it and expands
                // or collapses it.
                state.select(treeNode)
                if (treeNode is TreeListNode.Inner) state.toggleExpanded(treeNode)
            }
            .padding(start = IxlavikTheme.spacing.horizontalEdgeMargin + 16.dp * level, end = IxlavikTheme.spacing.horizontalEdgeMargin)
            .height(IxlavikTheme.sizes.marketTreeItemHeight),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Leaves get an empty 16 dp box when room is asked for, so their labels line up with those
        // of inner nodes.
        if ((treeNode is TreeListNode.Inner) || group.leaveRoomForExpandCollapseIcon) {
            Box(Modifier.size(16.dp)) {
                if (treeNode is TreeListNode.Inner)
                    Icons.TreeListExpandCollapse(isExpanded, Modifier.fillMaxSize())
            }
        }
        if (group.showMarketGroupIcon)
            Icons.MarketGroup(group.marketGroup, Modifier.size(IxlavikTheme.sizes.marketTreeItemIconSize))
        // Kept to one line so a long name cannot grow the fixed row height.
        Text(group.name, Modifier.padding(start = IxlavikTheme.spacing.xxsmall), maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/**
 * The market tree window's right panel: the items of [group] and the info of the chosen one.
 */
@Composable
internal fun marketTreeRightPanel(group: MarketTreeGroupItem?) {
    // Reset when the group changes, so an item from the previous group is never shown.
    var itemType by remember(group) { mutableStateOf<EveItemType?>(null) }
    val itemTypes = remember(group) { group?.itemTypes }
    Column(Modifier.fillMaxSize()) {
        MarketGroupItemsList(itemTypes, group?.marketGroup, onItemTypeSelected = { itemType = it }, Modifier.fillMaxWidth().weight(1f))
        // Once an item is chosen, the list and its info split the height equally.
        itemType?.let {
            EveItemTypeInfo(it, modifier = Modifier.fillMaxWidth().weight(1f))
        }
    }
}
