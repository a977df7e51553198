package ixlavik.ui.widgets

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.material.DropdownMenuState
import androidx.compose.material.contextMenuOpenDetector
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import compose.input.KeyShortcut
import compose.utils.focusWhenClicked
import compose.widgets.GridScope
import ixlavik.ui.fiteditor.SlotContextAction
import ixlavik.utils.closeFunction

/**
 * Applied to each [SlotRow] composed where it is provided, e.g. to move the focus to the row.
 */
val LocalSlotRowModifier = compositionLocalOf<Modifier> { Modifier }

/**
 * A grid row that shows [content], or [editedContent] while it is edited: from a double click or
 * Enter until the editor calls its `onEditingCompleted`. A right click opens a menu of the
 * [actions] that have a display name (an empty one is a separator); the enabled actions also run on
 * their key shortcuts, as do those of [keyShortcuts].
 */
@Composable
fun GridScope.SlotRow(
    modifier: Modifier = Modifier,
    keyShortcuts: Modifier = Modifier,
    actions: List<SlotContextAction>,
    editedContent: @Composable GridScope.GridRowScope.(onEditingCompleted: () -> Unit) -> Unit,
    content: @Composable GridScope.GridRowScope.() -> Unit,
) {
    // Kept across recompositions, so a row stays in editing mode until the editor calls its
    // `onEditingCompleted`.
    var editing by remember { mutableStateOf(false) }
    // Both branches use this chain, so the modifier provided through LocalSlotRowModifier also
    // applies while the row is being edited.
    val rowModifier = defaultRowModifier.then(LocalSlotRowModifier.current).then(modifier)
    if (editing) {
        row(modifier = rowModifier) {
            editedContent { editing = false }
        }
        // While editing, the row has no context menu, double-tap handling or key shortcuts, so
        // keys reach the editor.
        return
    }

    val menuState = remember { DropdownMenuState() }
    row(
        modifier = rowModifier
            .contextMenuOpenDetector(menuState)
            .pointerInput(Unit) { detectTapGestures(onDoubleTap = { editing = true }) }
            .focusWhenClicked()
            .then(keyShortcuts)
            .onKeyEvent { event ->
                if (event.type != KeyEventType.KeyDown) return@onKeyEvent false
                // Only the first enabled action with a matching shortcut runs. A disabled action
                // never takes the key, so the key can still fall through to Enter or to the
                // parent.
                val action = actions.firstOrNull { action -> action.enabled && action.shortcuts.any { it.matches(event) } }
                when {
                    action != null -> action.action()
                    // Enter starts editing only when no enabled action claims it.
                    KeyShortcut.anyEnter().matches(event) -> editing = true
                    else -> return@onKeyEvent false
                }
                // Returning true consumes the key, so parents never see a key that ran an action
                // or started editing.
                true
            },
    ) {
        content()
        ContextMenu(menuState) {
            for (action in actions) {
                // Actions without a display name stay out of the menu but still run on their
                // shortcuts.
                val name = action.displayName ?: continue
                if (name.isEmpty()) {
                    MenuSeparator()
                } else {
                    // The menu item displays only the first shortcut, although any of them
                    // triggers the action.
                    MenuItem(
                        name,
                        enabled = action.enabled,
                        icon = action.icon,
                        displayedKeyShortcut = action.shortcuts.firstOrNull(),
                        onCloseMenu = menuState.closeFunction,
                        action = action.action,
                    )
                }
            }
        }
    }
}
