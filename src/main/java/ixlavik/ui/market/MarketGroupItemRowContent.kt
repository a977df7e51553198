package ixlavik.ui.market

import androidx.compose.runtime.Composable

import compose.widgets.GridScope

import eve.data.EveItemType

/**
 * Row content in `MarketGroupItemsList` that displays [itemType] using the row of [itemKind].
 */
internal class MarketGroupItemRowContent(
    private val itemKind: EveItemKind<*>,
    private val itemType: EveItemType,
) : @Composable (GridScope.GridRowScope) -> Unit {
    @Composable override fun invoke(rowScope: GridScope.GridRowScope) {
        // Each item kind draws its own row, so the columns shown depend on that kind.
        itemKind.ItemRow(rowScope, itemType)
    }
}
