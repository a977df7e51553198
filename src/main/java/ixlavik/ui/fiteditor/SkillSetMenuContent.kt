/*
 * Renders a dropdown menu body from the current skill-set list: separators become dividers, and
 * every other entry becomes a menu item labelled by its toString. Clicking an item either launches
 * applying that skill set in the given coroutine scope, using the undo-redo queue and fit handle,
 * or opens the skill-set settings pane. Each item's close callback is wired to setExpanded(false).
 */
package ixlavik.ui.fiteditor

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ixlavik.FitHandle
import ixlavik.IxlavikWindowManager
import ixlavik.ui.settings.SettingsPane
import ixlavik.ui.widgets.MenuItem
import ixlavik.ui.widgets.MenuSeparator

class SkillSetMenuContent(
    private val setExpanded: (Boolean) -> Unit,
    private val coroutineScope: CoroutineScope,
    private val undoRedoQueue: FitEditorUndoRedoQueue,
    private val fitHandle: FitHandle,
    private val windowManager: IxlavikWindowManager,
    private val skillSets: State<List<SkillSetDropdownItem>>,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        // Reading skillSets.value during composition makes the menu recompose when that state's
        // list changes.
        for (item in skillSets.value) {
            if (item is SkillSetDropdownItem.Separator) {
                MenuSeparator()
            } else {
                MenuItem(
                    text = item.toString(),
                    onCloseMenu = { setExpanded(false) },
                    action = {
                        handleItemClick(item, coroutineScope, windowManager, undoRedoQueue, fitHandle)
                    },
                )
            }
        }
    }

    private fun handleItemClick(
        item: SkillSetDropdownItem,
        coroutineScope: CoroutineScope,
        windowManager: IxlavikWindowManager,
        undoRedoQueue: FitEditorUndoRedoQueue,
        fitHandle: FitHandle,
    ) {
        // Only SkillSetItem and ManageSkillSets entries act here, and any other non-separator item
        // does nothing when clicked.
        if (item is SkillSetDropdownItem.SkillSetItem) {
            // Applying runs in a launched coroutine, so the click handler returns without waiting
            // for it to finish.
            coroutineScope.launch {
                item.applySkillSetItem(undoRedoQueue, fitHandle)
            }
        } else if (item is SkillSetDropdownItem.ManageSkillSets) {
            windowManager.showSettingsWindow(SettingsPane.SkillSets)
        }
    }
}
