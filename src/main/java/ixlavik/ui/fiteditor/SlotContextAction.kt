/*
 * Defines the context-menu and keyboard-shortcut actions for items in the fit editor's slots. Each
 * action is an immutable bundle of an optional label, enabled flag, optional icon, key shortcuts
 * and a callback. The companion factories build the common ones from caller-supplied callbacks.
 * Clipboard factories copy text out or parse it back into an item. The cargo factory routes its
 * change through the undo/redo queue, and the mutation factories return null when they do not
 * apply to the given item type.
 */
package ixlavik.ui.fiteditor

import androidx.compose.material.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString

import compose.input.KeyShortcut

import eve.data.BoosterType
import eve.data.ChargeType
import eve.data.DroneType
import eve.data.EveData
import eve.data.EveItemType
import eve.data.ImplantType
import eve.data.ModuleType
import eve.data.SubsystemType

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import ixlavik.IxlavikContext
import ixlavik.IxlavikWindowManager
import ixlavik.fitting.EveItem
import ixlavik.fitting.Fit

/**
 * A null displayName is what the toggle factories and the hidden form of removeOneItem use, so
 * such an action carries only its shortcuts and callback. The enabled flag is stored as given;
 * invoking action does not check it.
 */
class SlotContextAction(
    val displayName: String?,
    val enabled: Boolean = true,
    val icon: (@Composable () -> Unit)? = null,
    val shortcuts: Collection<KeyShortcut> = emptyList(),
    val action: () -> Unit,
) {
    /**
     * Single-shortcut form: a non-null shortcut becomes a one-element list and null becomes an
     * empty list, so such an action has no key binding.
     */
    constructor(
        displayName: String?,
        enabled: Boolean = true,
        icon: (@Composable () -> Unit)? = null,
        shortcut: KeyShortcut?,
        action: () -> Unit,
    ) : this(displayName, enabled, icon, shortcut?.let { listOf(it) } ?: emptyList(), action)

    companion object {
        // Has no shortcut and a no-op action, so invoking it never changes anything.
        val Separator = SlotContextAction(displayName = "", shortcut = null, action = { })

        fun clear(action: () -> Unit) = SlotContextAction(
            displayName = "Remove",
            icon = { Icon(LucideIcons.X, null, tint = IconRed) },
            shortcuts = FitEditorKeyShortcuts.clearSlot,
            action = action,
        )

        // Passes a fixed delta of 1 to the amount callback; removeOneItem below passes -1 to the
        // same kind of callback.
        fun addOneItem(
            addAmount: (Int) -> Unit,
        ) = SlotContextAction(
            displayName = "Add Another",
            icon = { Icon(LucideIcons.PlusSquare, null, tint = IconGray) },
            shortcuts = FitEditorKeyShortcuts.addOneItem,
            action = { addAmount(1) },
        )

        // The label is dropped when showInContextMenu is false, but the icon is kept in this
        // overload, unlike the no-argument-callback overload further down.
        fun removeOneItem(
            addAmount: (Int) -> Unit,
            enabled: Boolean = true,
            showInContextMenu: Boolean,
        ) = SlotContextAction(
            displayName = "Remove One".takeIf { showInContextMenu },
            enabled = enabled,
            icon = { Icon(LucideIcons.MinusSquare, null, tint = IconGray) },
            shortcuts = FitEditorKeyShortcuts.removeOneItem,
            action = { addAmount(-1) },
        )

        // Same label, icon and shortcuts as the delta-based overload, but the caller's callback
        // decides how much to add.
        fun addOneItem(addOne: () -> Unit) = SlotContextAction(
            displayName = "Add Another",
            icon = { Icon(LucideIcons.PlusSquare, null, tint = IconGray) },
            shortcuts = FitEditorKeyShortcuts.addOneItem,
            action = addOne,
        )

        fun removeOneItem(removeOne: () -> Unit, enabled: Boolean = true, showInContextMenu: Boolean) = SlotContextAction(
            displayName = "Remove One".takeIf { showInContextMenu },
            enabled = enabled,
            icon = if (showInContextMenu) {
                { Icon(LucideIcons.MinusSquare, null, tint = IconGray) }
            } else {
                // Without a label, no icon is attached either.
                null
            },
            shortcuts = FitEditorKeyShortcuts.removeOneItem,
            action = removeOne,
        )

        // Shortcut-only action with no label and no icon.
        fun toggleEnabledState(action: () -> Unit) = SlotContextAction(
            displayName = null,
            shortcuts = FitEditorKeyShortcuts.toggleItemEnabled,
            action = action,
        )

        fun togglePrimaryState(action: () -> Unit) = SlotContextAction(
            displayName = null,
            shortcuts = FitEditorKeyShortcuts.toggleItemPrimaryState,
            action = action,
        )

        // Uses the single-shortcut constructor, so a null toggleItemOnline shortcut would leave
        // this action with no binding at all.
        fun toggleOnlineState(action: () -> Unit) = SlotContextAction(
            displayName = null,
            shortcut = FitEditorKeyShortcuts.toggleItemOnline,
            action = action,
        )

        fun toggleOverloadState(action: () -> Unit) = SlotContextAction(
            displayName = null,
            shortcut = FitEditorKeyShortcuts.toggleItemOverheated,
            action = action,
        )

        // The caller computes enabled, for example false when the slot is already first.
        fun moveSlotUp(enabled: Boolean, action: () -> Unit) = SlotContextAction(
            displayName = "Move up",
            enabled = enabled,
            icon = { Icon(LucideIcons.ArrowUp, null, tint = IconGray) },
            shortcut = FitEditorKeyShortcuts.moveSlotUpKeyShortcut,
            action = action,
        )

        fun moveSlotDown(enabled: Boolean, action: () -> Unit) = SlotContextAction(
            displayName = "Move down",
            enabled = enabled,
            icon = { Icon(LucideIcons.ArrowDown, null, tint = IconGray) },
            shortcut = FitEditorKeyShortcuts.moveSlotDownKeyShortcut,
            action = action,
        )

        // clipboardText is called when the action runs, not when it is built. The text is placed
        // on the clipboard before clearAction runs, so it still describes the item that is about
        // to be removed.
        fun cutToClipboard(
            clipboardManager: ClipboardManager,
            clearAction: () -> Unit,
            clipboardText: () -> String,
        ) = SlotContextAction(
            displayName = "Cut",
            icon = { Icon(LucideIcons.Scissors, null, tint = IconGray) },
            shortcut = FitEditorKeyShortcuts.cutItemToClipboard,
            action = {
                val textToCopy = AnnotatedString(clipboardText())
                clipboardManager.setText(textToCopy)
                clearAction()
            },
        )

        // Same as cut but leaves the slot untouched.
        fun copyToClipboard(
            clipboardManager: ClipboardManager,
            clipboardText: () -> String,
        ) = SlotContextAction(
            displayName = "Copy",
            icon = { Icon(LucideIcons.Copy, null, tint = IconGray) },
            shortcut = FitEditorKeyShortcuts.copyItemToClipboard,
            action = {
                val textToCopy = AnnotatedString(clipboardText())
                clipboardManager.setText(textToCopy)
            },
        )

        // Runs synchronously. If the clipboard has no text, or the parser returns null for it,
        // nothing is pasted and no error is raised.
        fun <T : Any> pasteFromClipboard(
            clipboardManager: ClipboardManager,
            itemFromClipboardText: (EveData, String) -> T?,
            pasteItem: (T) -> Unit,
        ) = SlotContextAction(
            displayName = "Paste",
            icon = { Icon(LucideIcons.Clipboard, null, tint = IconGray) },
            shortcut = FitEditorKeyShortcuts.pasteItemFromClipboard,
            action = {
                clipboardManager.getText()?.let { clipboardText ->
                    val item = itemFromClipboardText(
                        IxlavikContext.eveData,
                        clipboardText.text,
                    )
                    // The type parameter T is non-null, so null is the parser's only way to reject
                    // the text.
                    if (item != null) pasteItem(item)
                }
            }
        )

        // Variant for parsers that suspend. The action only launches a coroutine and returns at
        // once, so pasteItem runs later in coroutineScope, and not at all if that scope is
        // cancelled first.
        fun <T : Any> pasteFromClipboard(
            coroutineScope: CoroutineScope,
            clipboardManager: ClipboardManager,
            itemFromClipboardText: suspend (EveData, String) -> T?,
            pasteItem: (T) -> Unit,
        ) = SlotContextAction(
            displayName = "Paste",
            icon = { Icon(LucideIcons.Clipboard, null, tint = IconGray) },
            shortcut = FitEditorKeyShortcuts.pasteItemFromClipboard,
            action = {
                coroutineScope.launch {
                    // The clipboard is read inside the coroutine, so its contents are taken at the
                    // moment the coroutine runs.
                    clipboardManager.getText()?.let { clipboardText ->
                        val item = itemFromClipboardText(
                            IxlavikContext.eveData,
                            clipboardText.text,
                        )
                        if (item != null) pasteItem(item)
                    }
                }
            }
        )

        // The cargo state is read when the action runs, not when it is built, so it reflects the
        // fit at click time.
        fun addToCargo(
            undoRedoQueue: FitEditorUndoRedoQueue,
            fit: Fit,
            itemType: EveItemType,
            amount: Int = 1,
        ) = SlotContextAction(
            displayName = "Add to Cargo",
            icon = { Icon(LucideIcons.HardDrive, null, tint = IconGray) },
            shortcut = FitEditorKeyShortcuts.addToCargohold,
            action = {
                val cargoItems = fit.cargohold.contents
                val existingItemSlotIndex = cargoItems.indexOfLast { it.type == itemType }
                val existingItem = if (existingItemSlotIndex == -1) {
                    // indexOfLast returned -1 because no cargo entry has this type.
                    null
                } else {
                    // When several entries share the type, the last one is chosen and topped up.
                    cargoItems[existingItemSlotIndex]
                }
                val action = if (existingItem == null) {
                    // No existing stack means a new cargo entry with the requested amount.
                    addCargoItemAction(fit, itemType, amount)
                } else {
                    // Merges into the existing stack: an entry holding 5 with amount 1 becomes
                    // setCargoAmountAction(fit, index, 6).
                    setCargoAmountAction(fit, existingItemSlotIndex, existingItem.amount + amount)
                }
                if (action != null) {
                    // Either builder may return null, in which case nothing is performed or
                    // recorded; otherwise the change is applied and appended so it can be undone.
                    undoRedoQueue.performAndAppend(action)
                }
            },
        )

        fun mutateItem(
            itemType: EveItemType,
            openMutationEditWindow: () -> Unit,
        ): SlotContextAction? {
            // An item type that already has a mutation gets no "Mutate" entry. editMutation and
            // revertToBase use the opposite check, so for any item type either mutateItem or
            // editMutation is non-null, never both, even though they share the mutate shortcut.
            if (itemType.mutation != null) return null
            return SlotContextAction(
                displayName = "Mutate",
                enabled = IxlavikContext.eveData.mutaplasmidsMutating(itemType).isNotEmpty(),
                icon = { Icon(LucideIcons.FlaskConical, null, tint = IconGray) },
                shortcut = FitEditorKeyShortcuts.mutate,
                action = openMutationEditWindow,
            )
        }

        fun editMutation(
            itemType: EveItemType,
            openMutationEditWindow: () -> Unit,
        ): SlotContextAction? {
            // Only a mutated item type has a mutation to edit.
            if (itemType.mutation == null) return null
            return SlotContextAction(
                displayName = "Edit Mutation",
                icon = { Icon(LucideIcons.FlaskConical, null, tint = IconGray) },
                shortcut = FitEditorKeyShortcuts.mutate,
                action = openMutationEditWindow,
            )
        }

        fun revertToBase(
            itemType: EveItemType,
            action: () -> Unit,
        ): SlotContextAction? {
            // Reverting applies only to mutated types; the caller's action does the actual revert.
            if (itemType.mutation == null) return null
            return SlotContextAction(
                displayName = "Revert to Base",
                icon = { Icon(LucideIcons.FlaskRound, null, tint = IconGray) },
                shortcut = FitEditorKeyShortcuts.revertToBase,
                action = action,
            )
        }

        // The label prefix follows the item's type: a ModuleType whose isRig() is true yields "Rig
        // Info", and any type not listed yields "Item Info".
        fun showInfo(
            windowManager: IxlavikWindowManager,
            item: EveItem<*>,
        ) = SlotContextAction(
            displayName = when (item.type) {
                is ModuleType -> if (item.type.isRig()) "Rig" else "Module"
                is DroneType -> "Drone"
                is BoosterType -> "Booster"
                is ImplantType -> "Implant"
                is ChargeType -> "Charge"
                is SubsystemType -> "Subsystem"
                else -> "Item"
            } + " Info",
            icon = { Icon(LucideIcons.Info, null, tint = IconGray) },
            shortcut = FitEditorKeyShortcuts.itemInfo,
            action = { windowManager.showItemInfoWindow(item) },
        )
    }
}
