package ixlavik.ui.market

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProduceStateScope

import eve.data.EveItemType

/**
 * Produces the set of items matching the search text in `MarketTreeWithSearchField`,
 * or `null` when the auto-suggest returns no list.
 */
private class MarketTreeSearchFilter(
    private val scope: ProduceStateScope<Set<EveItemType>?>,
    private val allItemsAutoSuggest: suspend (String) -> List<EveItemType>?,
    private val searchText: MutableState<String>,
) {
    suspend fun filterItems() {
        // A null suggestion list stays null rather than becoming an empty set. Duplicate items
        // collapse into one.
        scope.value = allItemsAutoSuggest(searchText.value)?.toSet()
    }
}
