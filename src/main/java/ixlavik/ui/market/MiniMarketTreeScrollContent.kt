/*
 * Draws the scrollable body of a mini market tree: a scroll shadow, then a vertically scrolling
 * column. The column shows the sorted item types of currentDisplayedGroup when displayedGroups is
 * empty, and otherwise lists displayedGroups. Pressing an item calls onItemPressed. Pressing a
 * group writes it into displayedGroupsParent, a MutableState owned by the caller, which can then
 * supply new groups.
 */
package ixlavik.ui.market

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import compose.widgets.ScrollShadow
import compose.widgets.VerticallyScrollableBoxScope
import eve.data.EveItemType

internal class MiniMarketTreeScrollContent(
    private val modifier: Modifier,
    private val displayedGroups: List<VisualMarketGroup>,
    private val currentDisplayedGroup: VisualMarketGroup?,
    private val itemContent: @Composable RowScope.(EveItemType) -> Unit,
    private val onItemPressed: (EveItemType) -> Unit,
    private val displayedGroupsParent: MutableState<VisualMarketGroup?>
) : @Composable (VerticallyScrollableBoxScope) -> Unit {

    @Composable
    override fun invoke(scope: VerticallyScrollableBoxScope) {

        // Uses the same scrollState as the column below, so the shadow and the column follow one
        // scroll position.
        scope.ScrollShadow(scope.scrollState, true)

        Column(
            modifier = modifier.verticalScroll(scope.scrollState)
        ) {

            if (displayedGroups.isEmpty()) {

                // Precondition: currentDisplayedGroup must not be null whenever displayedGroups is
                // empty, or the !! throws. The sort reruns only when that group changes.
                val itemTypes = remember(currentDisplayedGroup) {
                    currentDisplayedGroup!!.itemTypes.sortedForDisplay(currentDisplayedGroup.marketGroup)
                }

                // Keyed on onItemPressed, so the wrapper keeps its identity until the callback
                // itself changes.
                val onItemPressedLambda = remember(onItemPressed) {
                    { item: EveItemType -> onItemPressed(item) }
                }

                MiniMarketTreeEveItemTypes(
                    itemTypes = itemTypes,
                    itemContent = itemContent,
                    onItemPressed = onItemPressedLambda
                )

            } else {

                // Remembered so the lambda keeps its identity across recompositions; a pressed
                // group is stored in displayedGroupsParent.
                val onGroupPressed = remember(displayedGroupsParent) {
                    { group: VisualMarketGroup -> displayedGroupsParent.value = group }
                }

                MiniMarketTreeGroups(displayedGroups = displayedGroups, onGroupPressed = onGroupPressed)
            }

        }

    }

}
