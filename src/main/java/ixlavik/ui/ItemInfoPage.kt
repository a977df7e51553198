/*
 * Each page pairs a tab title with a composable drawn from an item type and an optional item. The
 * companion builds four fixed pages once and lists them in display order, pageTab draws a page's
 * title, and pageBody draws its content.
 */
package ixlavik.ui

import androidx.compose.material.Text
import androidx.compose.runtime.Composable

import eve.data.EveItemType

import ixlavik.fitting.EveItem

/**
 * @property content Should be a composable of `(EveItemType, EveItem) -> Unit`.
 */
internal class ItemInfoPage(
    val title: String,
    val content: @Composable (EveItemType, EveItem<*>?) -> Unit,
) {
    companion object {
        private val Traits = ItemInfoPage(title = "Traits", content = { itemType, _ -> ItemTypeTraits(itemType) })
        private val Description = ItemInfoPage(title = "Description", content = { itemType, _ -> ItemTypeDescription(itemType) })
        /**
         * Only this page passes the item on; the others ignore it and show only item type data.
         */
        private val Attributes = ItemInfoPage(title = "Attributes", content = { itemType, item -> ItemAttributes(itemType, item) })
        private val SkillRequirements = ItemInfoPage(
            title = "Skill Requirements",
            content = { itemType, _ -> ItemTypeSkillRequirements(itemType) }
        )

        val traits get() = Traits
        val description get() = Description
        val attributes get() = Attributes
        val skillRequirements get() = SkillRequirements

        /**
         * This list order is the tab order.
         */
        val pages = listOf(traits, description, attributes, skillRequirements)
    }
}

@Composable
internal fun pageTab(page: ItemInfoPage) = Text(page.title)

/**
 * The page's content, or nothing without an item type.
 */
@Composable
internal fun pageBody(itemType: EveItemType?, page: ItemInfoPage, item: EveItem<*>?) {
    // The item may still be null here and reaches content unchanged.
    if (itemType != null) page.content(itemType, item)
}
