package ixlavik.ui.settings

import compose.widgets.SingleItemSelectionModel
import ixlavik.SkillSetHandle

/**
 * Selection over built-in, character and custom skill sets shown as one list with a header before
 * each section.
 */
internal class SkillSetSelectionModel(
    private val builtInSkillSets: List<SkillSetHandle>,
    characterSkillSets: List<SkillSetHandle>,
    customSkillSets: List<SkillSetHandle>
) : SingleItemSelectionModel(null) {
    var characterSkillSets: List<SkillSetHandle> = characterSkillSets
        set(value) {
            updateSection(field, value, selected) { field = value }
        }

    var customSkillSets: List<SkillSetHandle> = customSkillSets
        set(value) {
            updateSection(field, value, selected) { field = value }
        }

    private fun updateSection(
        current: List<SkillSetHandle>,
        updated: List<SkillSetHandle>,
        selected: SkillSetHandle?,
        setField: () -> Unit
    ) {
        val willSelectItem: SkillSetHandle? = when {
            updated.size > current.size ->
                // A skill set was added to this section, so select it
                updated.last()
            updated.size < current.size && selected != null -> when {
                // The selected skill set is still there, but its index may have moved
                selected in updated || selected !in current -> selected
                // A skill set was removed from this section and it was selected, so select the fallback to use
                else -> when {
                    // The fallback is the last one in this section as long as there still are skill sets in this section
                    updated.isNotEmpty() ->
                        updated.lastOrNull()
                    // The Custom section became empty: fall back to the last character skill set, or the last built-in one
                    current == customSkillSets ->
                        characterSkillSets.lastOrNull() ?: builtInSkillSets.last()
                    // The Character section became empty: fall back to the first custom skill set, or the last built-in one
                    else ->
                        customSkillSets.firstOrNull() ?: builtInSkillSets.last()
                }
            }
            else ->
                // Nothing to update
                null
        }

        // The field must be updated before selecting, since select looks the handle up in the
        // current section lists.
        setField()
        willSelectItem?.let { select(it) }
    }

    /**
     * The flat index space holds three section headers plus the items, e.g. 3 built-in, 2
     * character and 1 custom sets give indices 0 to 8.
     */
    override val maxSelectableIndex get() = builtInSkillSets.size + characterSkillSets.size + customSkillSets.size + 2
    override fun isSelectable(index: Int): Boolean = when (index) {
        // Indices 0, built-in size + 1 and built-in size + character size + 2 are the section
        // headers, so they can never be selected.
        0, builtInSkillSets.size + 1, builtInSkillSets.size + 1 + characterSkillSets.size + 1 -> false
        else -> true
    }

    val selected: SkillSetHandle? get() {
        // Maps the flat index back to a handle by stepping past each header and section in turn;
        // an index outside every section yields null.
        var index = selectedIndex ?: return null

        index -= 1
        when (index) {
            in 0..builtInSkillSets.lastIndex -> return builtInSkillSets[index]
        }
        index -= 1 + builtInSkillSets.size
        when (index) {
            in 0..characterSkillSets.lastIndex -> return characterSkillSets[index]
        }
        index -= 1 + characterSkillSets.size
        when (index) {
            in 0..customSkillSets.lastIndex -> return customSkillSets[index]
        }

        return null
    }

    fun select(skillSet: SkillSetHandle) {
        var index = builtInSkillSets.indexOf(skillSet)
        if (index != -1) {
            return selectIndex(index + 1)
        }
        index = characterSkillSets.indexOf(skillSet)
        if (index != -1) {
            return selectIndex(index + builtInSkillSets.size + 2)
        }
        index = customSkillSets.indexOf(skillSet)
        if (index != -1) {
            // The offset of 3 skips all three headers, e.g. the first custom set after 3 built-in
            // and 2 character sets sits at index 8.
            return selectIndex(index + builtInSkillSets.size + characterSkillSets.size + 3)
        }
        // Handles outside all three lists are rejected rather than leaving a stale selection.
        throw IllegalArgumentException("Unknown skill set handle: $skillSet")
    }
}
