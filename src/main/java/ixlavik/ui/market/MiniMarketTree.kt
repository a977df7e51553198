package ixlavik.ui.market

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import compose.widgets.ContentWithScrollbar
import eve.data.EveItemType
import ixlavik.IxlavikContext
import ixlavik.ui.Icons
import ixlavik.ui.IxlavikTheme

/**
 * A compact market tree for choosing an item (e.g. under an item selector): a list of the market
 * groups with items passing [itemFilter]; pressing a group lists its subgroups, or its items when
 * it has none, and the header row goes back up. [itemContent] draws an item's row; pressing it
 * reports the item to [onItemPressed].
 */
@Composable
fun MiniMarketTree(
    itemFilter: ((EveItemType) -> Boolean)?,
    itemContent: @Composable RowScope.(EveItemType) -> Unit,
    onItemPressed: (EveItemType) -> Unit,
    modifier: Modifier = Modifier,
) {
    val eveData = IxlavikContext.eveData
    // Rebuilt when itemFilter changes. Groups leave no room for the expand icon, because every row
    // here draws its own arrow.
    val rootGroups = remember(itemFilter) {
        val marketGroups = eveData.marketGroups
        visualMarketGroups(marketGroups.rootGroups, null, eveData, marketGroups, itemFilter, false, true)
    }
    // Keyed on rootGroups, so a new filter returns the view to the top level.
    val displayedGroupsParent = remember(rootGroups) { mutableStateOf<VisualMarketGroup?>(null) }
    val currentGroup = displayedGroupsParent.value
    // When the filter leaves nothing at the top level, nothing at all is drawn, not even an empty
    // column.
    if ((currentGroup == null) && rootGroups.isEmpty())
        return

    Column(modifier) {
        if (currentGroup != null) {
            // The header goes back up one level; a null parent shows the root groups again.
            MiniMarketTreeRow(onPressed = { displayedGroupsParent.value = currentGroup.parent }) {
                Icons.TreeListExpandCollapse(expanded = true, Modifier.size(16.dp))
                Text(currentGroup.name, style = IxlavikTheme.textStyles.smallHeading)
            }
        }
        ContentWithScrollbar {
            MiniMarketTreeScrollContent(
                Modifier.fillMaxWidth(),
                currentGroup?.children ?: rootGroups,
                currentGroup,
                itemContent,
                onItemPressed,
                displayedGroupsParent
            ).invoke(this)
        }
    }
}

@Composable
internal fun MiniMarketTreeGroups(displayedGroups: List<VisualMarketGroup>, onGroupPressed: (VisualMarketGroup) -> Unit) {
    // Every group row shows a collapsed arrow, since pressing it opens the group.
    for (group in displayedGroups) {
        MiniMarketTreeRow(onPressed = { onGroupPressed(group) }) {
            Icons.TreeListExpandCollapse(expanded = false, Modifier.size(16.dp))
            if (group.showMarketGroupIcon)
                Icons.MarketGroup(group.marketGroup, Modifier.size(IxlavikTheme.sizes.marketTreeItemIconSize))
            Text(group.name)
        }
    }
}

@Composable
internal fun MiniMarketTreeEveItemTypes(
    itemTypes: List<EveItemType>,
    itemContent: @Composable RowScope.(EveItemType) -> Unit,
    onItemPressed: (EveItemType) -> Unit,
) {
    // Pressing a row reports the item; how the row looks is left to itemContent.
    for (itemType in itemTypes) {
        MiniMarketTreeRow(onPressed = { onItemPressed(itemType) }) {
            itemContent(itemType)
        }
    }
}

/**
 * The fixed height keeps group and item rows the same size.
 */
@Composable
private fun MiniMarketTreeRow(onPressed: () -> Unit, content: @Composable RowScope.() -> Unit) = Row(
    Modifier
        .fillMaxWidth()
        .clickable(onClick = onPressed)
        .padding(horizontal = IxlavikTheme.spacing.small)
        .height(IxlavikTheme.sizes.marketTreeItemHeight),
    verticalAlignment = Alignment.CenterVertically,
    content = content,
)
