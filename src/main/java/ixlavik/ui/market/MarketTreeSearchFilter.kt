package ixlavik.ui.market

import eve.data.EveItemType

/**
 * Produces the set of items matching the search text in `MarketTreeWithSearchField`,
 * or `null` when there is no search text or the auto-suggest returns no list.
 */
internal suspend fun marketItemsFilter(
    allItemsAutoSuggest: suspend (String) -> List<EveItemType>?,
    searchText: String,
): Set<EveItemType>? {
    if (searchText.isBlank()) return null
    // A null suggestion list stays null rather than becoming an empty set. Duplicate items
    // collapse into one.
    return allItemsAutoSuggest(searchText)?.toSet()
}
