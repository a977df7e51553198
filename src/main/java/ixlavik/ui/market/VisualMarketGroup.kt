/*
 * Wraps a market group as a display tree node, building its child nodes through buildChildren
 * unless a list is passed in. Leaf and synthetic nodes keep a list of market groups that supply
 * items, while other nodes keep null. Item listing and emptiness checks both combine those groups'
 * item types with extraItemTypes, and both apply the optional itemFilter.
 */
package ixlavik.ui.market

import eve.data.EveData
import eve.data.EveItemType
import eve.data.MarketGroup
import eve.data.MarketGroups

class VisualMarketGroup(
    private val eveData: EveData,
    private val marketGroups: MarketGroups,
    override val marketGroup: MarketGroup,
    val syntheticMarketGroup: SyntheticMarketGroup? = null,
    var parent: VisualMarketGroup?,
    val leaveRoomForExpandCollapseIcon: Boolean,
    val showMarketGroupIcon: Boolean,
    children: List<VisualMarketGroup>? = null,
    var extraItemTypes: List<EveItemType> = emptyList(),
    var nameOverride: String? = null,
    val itemFilter: ((EveItemType) -> Boolean)?,
) : MarketTreeGroupItem {

    /**
     * Must stay declared before itemMarketGroups, whose initializer reads this.children; property
     * initializers run in declaration order.
     */
    var children: MutableList<VisualMarketGroup> =
        (children ?: buildChildren(this, eveData, marketGroups, itemFilter)).toMutableList()

    var itemMarketGroups: MutableList<MarketGroup>? =
        when {
            // Synthetic market groups always have itemMarketGroups, even when they have child market groups.
            isSynthetic -> mutableListOf()
            // For example, a group with no children lists just itself, so its own item types are
            // shown.
            this.children.isEmpty() -> mutableListOf(marketGroup)
            else -> null
        }

    val isSynthetic get() = syntheticMarketGroup != null

    override val itemTypes: List<EveItemType>
        get() {
            // Market groups missing from itemTypesByMarketGroup count as empty; extra item types
            // are appended before filtering.
            val allItemTypes = itemMarketGroups.orEmpty().flatMap { eveData.itemTypesByMarketGroup[it].orEmpty() } +
                extraItemTypes
            return if (itemFilter == null) allItemTypes else allItemTypes.filter(itemFilter)
        }

    /**
     * An explicit override wins, then the synthetic group's name, then the real market group's
     * name.
     */
    val name: String get() = nameOverride ?: syntheticMarketGroup?.name ?: marketGroup.name

    /**
     * Checks start at the argument's parent, so a group is never its own ancestor.
     */
    fun isAncestorOf(visualMarketGroup: VisualMarketGroup): Boolean {
        var group: VisualMarketGroup = visualMarketGroup
        while (true) {
            group = group.parent ?: return false
            if (group == this) return true
        }
    }

    fun isEmpty(): Boolean {
        // Any child makes the group non-empty, even if every child is itself empty.
        if (children.isNotEmpty()) return false

        val itemMarketGroups = itemMarketGroups
        if (itemFilter == null) {
            if (itemMarketGroups?.any { eveData.itemTypesByMarketGroup[it].orEmpty().isNotEmpty() } == true)
                return false
        } else {
            // With a filter, only an item passing it makes the group non-empty.
            if (itemMarketGroups?.any { itemMarketGroup -> eveData.itemTypesByMarketGroup[itemMarketGroup].orEmpty().any { itemFilter(it) } } == true)
                return false
        }

        if (itemFilter == null) {
            if (extraItemTypes.isNotEmpty()) return false
        } else {
            if (extraItemTypes.any { itemFilter(it) }) return false
        }
        return true
    }

    override fun toString() = name
}
