package ixlavik.ui

import androidx.compose.runtime.Composable

import eve.data.EveItemType

import ixlavik.fitting.EveItem

/**
 * @property content Should be a composable of `(EveItemType, EveItem) -> Unit`.
 */
private class ItemInfoPage(
    val title: String,
    val content: @Composable (EveItemType, EveItem<*>) -> Unit,
) {
    companion object {
        /**
         * In each lambda the first parameter is the item type and the second the fitted item;
         * pages that ignore the fitted item only need the type.
         */
        private val Traits = ItemInfoPage(title = "Traits", content = { it, item -> TraitsInfo(item) })
        private val Description = ItemInfoPage(title = "Description", content = { it, _ -> Description(it) })
        private val Attributes = ItemInfoPage(title = "Attributes", content = { it, item -> ActualAttributes(it, item) })
        private val SkillRequirements = ItemInfoPage(
            title = "Skill Requirements",
            content = { it, _ -> RequiredSkills(it) }
        )

        /**
         * Getters expose the private instances, so callers compare pages by identity against these
         * shared objects.
         */
        val traits get() = Traits
        val description get() = Description
        val attributes get() = Attributes
        val skillRequirements get() = SkillRequirements

        /**
         * Order of this list fixes the order in which the pages are shown.
         */
        val pages = listOf(traits, description, attributes, skillRequirements)
    }
}
