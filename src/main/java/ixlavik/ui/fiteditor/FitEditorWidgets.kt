/*
 * Shared building blocks for the fit editor grid: section titles, item rows, a suggesting item
 * selector with an optional mini market tree, an amount field, and carousel slots that step
 * through related types with arrow keys. Carousel animation is driven by one top-level flag. A
 * wrapped undo/redo action sets the flag before it performs or reverts, and the slot's transition
 * reads it when the changed item recomposes. The rest converts items to and from clipboard text,
 * which is a name, an optional ", charge" and an optional " xN" amount. All the parsers share one
 * first-line lookup over cargo item and subsystem types.
 */
package ixlavik.ui.fiteditor

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons as MaterialIcons
import androidx.compose.material.icons.outlined.AddBox
import androidx.compose.material.icons.outlined.ArrowDownward
import androidx.compose.material.icons.outlined.ArrowUpward
import androidx.compose.material.icons.outlined.Biotech
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.ContentCut
import androidx.compose.material.icons.outlined.ContentPaste
import androidx.compose.material.icons.outlined.IndeterminateCheckBox
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Inventory2
import androidx.compose.material.icons.outlined.Science
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Immutable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import compose.input.onKeyShortcut
import compose.input.onMousePress
import compose.widgets.GridScope
import eve.data.DroneType
import eve.data.EveData
import eve.data.EveItemType
import eve.data.ModuleType
import eve.data.ShipType
import eve.data.SubsystemType
import eve.data.typeid.isCommandBurst
import ixlavik.FitHandle
import ixlavik.IxlavikContext
import ixlavik.TestTags
import ixlavik.miniMarketTreeItem
import ixlavik.fitting.CargoItem
import ixlavik.fitting.DroneGroup
import ixlavik.fitting.EveItem
import ixlavik.fitting.Module
import ixlavik.ui.FitOpener
import ixlavik.ui.Icons
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.OutlinedTextField
import ixlavik.ui.market.MiniMarketTree
import ixlavik.ui.widgets.Selector
import ixlavik.ui.widgets.SlotRow
import ixlavik.utils.AutoSuggest
import ixlavik.utils.UndoRedoAction

internal val IconGray = Color.Gray
internal val IconRed = Color(0xFFD0402C)

/**
 * The icons of the slot actions.
 */
internal object LucideIcons {
    // Each member only renames a Material outlined icon, so slot actions can refer to them by
    // these names.
    val X = MaterialIcons.Outlined.Close
    val PlusSquare = MaterialIcons.Outlined.AddBox
    val MinusSquare = MaterialIcons.Outlined.IndeterminateCheckBox
    val ArrowUp = MaterialIcons.Outlined.ArrowUpward
    val ArrowDown = MaterialIcons.Outlined.ArrowDownward
    val Scissors = MaterialIcons.Outlined.ContentCut
    val Copy = MaterialIcons.Outlined.ContentCopy
    val Clipboard = MaterialIcons.Outlined.ContentPaste
    val HardDrive = MaterialIcons.Outlined.Inventory2
    val FlaskConical = MaterialIcons.Outlined.Science
    val FlaskRound = MaterialIcons.Outlined.Biotech
    val Info = MaterialIcons.Outlined.Info
}

/**
 * The title spans all seven grid columns; only sections that aren't first get the larger top gap,
 * so the first section sits flush with the grid's top.
 */
@Composable
fun GridScope.SectionTitleRow(rowIndex: Int, isFirst: Boolean, title: AnnotatedString) =
    row(rowIndex, defaultRowModifier.padding(top = if (isFirst) 0.dp else IxlavikTheme.spacing.larger)) {
        cell(0, colSpan = 7) { Text(title, style = IxlavikTheme.textStyles.fitEditorSectionTitle) }
    }

/**
 * The editor of a row: a field suggesting items for the text typed in it; [suggestedItemContent]
 * comes before each suggestion's label. With [marketTreeItem], which gives the item an item type
 * stands for (null for those not offered), an empty field shows a mini market tree of those items.
 */
@Composable
fun <T> GridScope.GridRowScope.ItemSelectorRow(
    onItemSelected: (T) -> Unit,
    onEditingCancelled: () -> Unit,
    autoSuggest: AutoSuggest<T>,
    itemLabel: (T) -> String,
    suggestedItemContent: @Composable RowScope.(T, query: String) -> Unit,
    placeholderText: String,
    marketTreeItem: ((EveItemType) -> T?)? = null,
) = cell(1, colSpan = 6) {
    // Column 0 is left free for the row's state icon; the selector covers the other six columns
    // while the row is being edited.
    Selector(
        onValueSelected = onItemSelected,
        onEditingCancelled = onEditingCancelled,
        autoSuggest = autoSuggest,
        optionContent = { item, query ->
            Row(horizontalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.xsmall), verticalAlignment = Alignment.CenterVertically) {
                // The caller's content, usually a type icon, goes before the label; it also
                // receives the typed query.
                suggestedItemContent(item, query)
                Text(itemLabel(item))
            }
        },
        labelText = placeholderText,
        modifier = Modifier.fillMaxWidth().testTag(TestTags.FitEditor.itemSelector),
        emptyQueryContent = marketTreeItem?.let { itemOf ->
            {
                // When marketTreeItem is null there is no empty-query content at all. Otherwise
                // the tree lists only types it maps to a non-null item, and a press maps the type
                // again, selecting only when that result is non-null.
                MiniMarketTree(
                    itemFilter = { itemOf(it) != null },
                    itemContent = miniMarketTreeItem,
                    onItemPressed = { itemType -> itemOf(itemType)?.let(onItemSelected) },
                    modifier = Modifier.size(IxlavikTheme.sizes.miniMarketTreeSize),
                )
            }
        },
    )
}

/**
 * Used both for suggestion icons and for row icons, so both show the same small size.
 */
@Composable
fun DefaultSuggestedEveItemTypeIcon(itemType: EveItemType) =
    Icons.EveItemType(itemType, Modifier.size(IxlavikTheme.sizes.eveTypeIconSmall))

/**
 * Shows the icon of the wrapped item's type, e.g. a tactical mode's type.
 */
@Composable
fun TypeIconCellContent(typeWrapper: EveItem<*>) = DefaultSuggestedEveItemTypeIcon(typeWrapper.type)

/**
 * A row's state icon, icon and name; the effect column is the caller's.
 */
@Composable
internal fun GridScope.GridRowScope.ItemSlotContent(
    itemType: EveItemType,
    name: String,
    stateIcon: (@Composable (Modifier) -> Unit)? = null,
    onStateClicked: () -> Unit = {},
    illegal: Boolean = false,
) {
    // The press handler is added to the modifier handed to the icon, so the icon must apply that
    // modifier for clicks to toggle the state; without a state icon, cell 0 stays empty.
    if (stateIcon != null) cell(0) { stateIcon(Modifier.onMousePress(onStateClicked)) }
    cell(1) { DefaultSuggestedEveItemTypeIcon(itemType) }
    // The name spans columns 2 to 4 and is cut to one ellipsized line; the error color marks items
    // the active rules don't allow.
    cell(2, colSpan = 3) { Text(name, maxLines = 1, overflow = TextOverflow.Ellipsis, color = if (illegal) IxlavikTheme.colors.base().error else Color.Unspecified) }
}

/**
 * The last row of a section, where new items are added by name.
 */
@Composable
internal fun GridScope.EmptySlotRow(
    text: String,
    testTag: String,
    actions: List<SlotContextAction> = emptyList(),
    selector: @Composable GridScope.GridRowScope.(onEditingCompleted: () -> Unit) -> Unit,
) = SlotRow(Modifier.testTag(testTag), actions = actions, editedContent = selector) {
    // The placeholder text spans columns 2 to 6; the selector is passed as the row's edited
    // content, so it appears only while the row is being edited.
    cell(2, colSpan = 5) { Text(text, color = IxlavikTheme.colors.menuItemSecondary()) }
}

/**
 * The edited content of a row that isn't edited: it ends the editing at once.
 */
internal val NotEditable: @Composable GridScope.GridRowScope.(onEditingCompleted: () -> Unit) -> Unit = { LaunchedEffect(Unit) { it() } }

/**
 * A field for the amount of drones or cargo; Enter sets a positive amount, Escape cancels.
 */
@Composable
internal fun GridScope.GridRowScope.AmountEditor(amount: Int, onAmountSet: (Int) -> Unit, onEditingCancelled: () -> Unit) = cell(1, colSpan = 4) {
    // Remembered without a key, so the text keeps what the user typed even if amount changes while
    // the field is shown.
    var text by remember { mutableStateOf(amount.toString()) }
    // Paired with the effect at the end, which moves focus here on first composition so typing
    // goes straight into the field.
    val focusRequester = remember { FocusRequester() }
    IxlavikTheme.OutlinedTextField(
        value = text,
        onValueChange = { text = it },
        modifier = Modifier.focusRequester(focusRequester).testTag(TestTags.FitEditor.amountEditor).onPreviewKeyEvent { event ->
            if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
            // Only key-down events are handled; key-up and other events pass through.
            when (event.key) {
                // Text that isn't a positive integer cancels instead of setting: "3" calls
                // onAmountSet(3), while "0", "-2" or "abc" cancel the edit.
                Key.Enter, Key.NumPadEnter -> text.toIntOrNull()?.takeIf { it > 0 }?.let(onAmountSet) ?: onEditingCancelled()
                Key.Escape -> onEditingCancelled()
                else -> return@onPreviewKeyEvent false
            }
            // Returning true consumes Enter and Escape before the field or any enclosing key
            // handler sees them.
            true
        },
        label = { Text("Amount") },
        isError = text.toIntOrNull()?.let { it > 0 } != true,
        singleLine = true,
    )
    // Runs once per composition of the editor, after the focus requester is attached.
    LaunchedEffect(Unit) { focusRequester.requestFocus() }
}

/**
 * The items a slot steps through with the left and right arrow keys (e.g. a module's variations),
 * in their order.
 */
@Immutable
class Carousel<T>(val items: List<T>)

/**
 * Whether changes of carousel items slide into view; set by the edit that makes the change.
 */
private var animateCarouselChanges by mutableStateOf(false)

/**
 * Both perform and revert set the flag before delegating, so undo and redo of the edit animate (or
 * not) the same way as the original edit. The flag stays set until the next wrapped action runs.
 */
fun FitEditingAction.withCarouselAnimation(animate: Boolean): UndoRedoAction<FitEditorUndoRedoContext> =
    object : UndoRedoAction<FitEditorUndoRedoContext> {
        context(FitEditorUndoRedoContext)
        override suspend fun perform() {
            animateCarouselChanges = animate
            this@withCarouselAnimation.perform()
        }

        context(FitEditorUndoRedoContext)
        override suspend fun revert() {
            animateCarouselChanges = animate
            this@withCarouselAnimation.revert()
        }
    }

/**
 * step looks up the current item's position and moves by one without wrapping. With items [A, B,
 * C] and item C, "next" computes index 3, which is outside 0..2, so nothing is selected. An item
 * missing from the list (index -1) ignores both shortcuts.
 */
fun <T> Modifier.carouselShortcuts(carousel: Carousel<T>, item: T, onItemSelected: (T) -> Unit): Modifier {
    fun step(by: Int) {
        val index = carousel.items.indexOf(item)
        if (index >= 0 && index + by in carousel.items.indices) onItemSelected(carousel.items[index + by])
    }
    return onKeyShortcut(FitEditorKeyShortcuts.previousCarouselItem) { step(-1) }
        .onKeyShortcut(FitEditorKeyShortcuts.nextCarouselItem) { step(1) }
}

/**
 * The label takes weight without filling, so extraContent follows right after the text and the
 * text is what shrinks and ellipsizes.
 */
@Composable
fun <T> CarouselSlotContent(
    carousel: Carousel<T>,
    item: T,
    modifier: Modifier = Modifier,
    itemLabel: (T) -> String,
    extraContent: @Composable RowScope.(T) -> Unit = {},
    illegal: Boolean = false,
) = Row(modifier, verticalAlignment = Alignment.CenterVertically) {
    AnimatedContent(
        targetState = item,
        modifier = Modifier.weight(1f, fill = false),
        transitionSpec = {
            if (!animateCarouselChanges) EnterTransition.None togetherWith ExitTransition.None
            else {
                // Moving to a later item slides the new label in from the right and the old one
                // out to the left; moving back reverses this. Items absent from the list have
                // index -1, so such a change counts as moving back.
                val direction = if (carousel.items.indexOf(targetState) > carousel.items.indexOf(initialState)) 1 else -1
                slideInHorizontally { it * direction } togetherWith slideOutHorizontally { -it * direction }
            }
        },
    ) {
        // Uses the same one-line ellipsis and error coloring as ItemSlotContent.
        Text(itemLabel(it), maxLines = 1, overflow = TextOverflow.Ellipsis, color = if (illegal) IxlavikTheme.colors.base().error else Color.Unspecified)
    }
    extraContent(item)
}

/**
 * Rebuilt only when the ship type or subsystem kind changes. getValue throws
 * NoSuchElementException if the ship type has no subsystem entry.
 */
@Composable
fun rememberSubsystemCarousel(shipType: ShipType, subsystemKind: SubsystemType.Kind) = remember(shipType, subsystemKind) {
    Carousel(IxlavikContext.eveData.subsystemTypeByShipType.getValue(shipType)[subsystemKind])
}

/**
 * The text of an item on the clipboard: its name, a module's charge after a comma, and the amount
 * of drones after an " x".
 */
fun EveItem<*>.clipboardText(): String = when (this) {
    is Module -> listOfNotNull(type.name, loadedCharge?.type?.name).joinToString(", ")
    is DroneGroup -> "${type.name} x$amount"
    else -> type.name
}

/**
 * Same "name xN" form as drone groups, so itemFromClipboardText can read the amount back.
 */
fun CargoItem.clipboardText() = "${type.name} x$amount"

/**
 * The lazy name group takes everything before the last whitespace-then-"x<digits>" ending, e.g.
 * "Drone A x5" gives "Drone A" and "5"; text without that ending doesn't match.
 */
private val NameAndAmount = Regex("""^(.+?)\s+x(\d+)$""")

/**
 * The item named by the first line of the text (up to a comma), and the amount after an " x".
 */
internal fun EveData.itemFromClipboardText(text: String): Pair<EveItemType, Int?>? {
    // Only the first non-blank-trimmed line counts, so multi-line clipboard text is read from its
    // first line alone.
    val line = text.trim().lineSequence().first().trim()
    val match = NameAndAmount.matchEntire(line)
    // Without a match, the whole line is the name. The part after a comma is dropped, so "Module
    // A, Charge B" looks up "Module A".
    val name = (match?.groupValues?.get(1) ?: line).substringBefore(',').trim()
    // Exact name match against cargo item types first, then subsystem types; a name in neither
    // gives null.
    val itemType = cargoItemTypes.firstOrNull { it.name == name } ?: subsystemTypes.firstOrNull { it.name == name } ?: return null
    // The amount is only present when the " xN" ending matched; otherwise it is null and callers
    // pick a default.
    return itemType to match?.groupValues?.get(2)?.toInt()
}

/**
 * The lookup is shared; the safe cast returns null when the named type isn't of the requested
 * kind.
 */
internal inline fun <reified T : EveItemType> EveData.typeFromClipboardText(text: String) = itemFromClipboardText(text)?.first as? T

/**
 * Null when the first-line name isn't a module type.
 */
fun EveData.moduleFromClipboardText(text: String): ModuleType? = typeFromClipboardText(text)

/**
 * Reads the text after the first comma of the first line; with no comma the name can't match a
 * charge, so the result is null.
 */
internal fun EveData.moduleChargeFromClipboardText(text: String) = text.trim().lineSequence().first().substringAfter(',', "").trim()
    .let { name -> chargeTypes.firstOrNull { it.name == name } }

/**
 * Non-drone types give null; the amount stays null when the text had no " xN".
 */
fun EveData.droneGroupFromClipboardText(text: String): Pair<DroneType, Int?>? =
    itemFromClipboardText(text)?.let { (itemType, amount) -> (itemType as? DroneType)?.let { it to amount } }

/**
 * Same lookup as the extension functions, taking the data as a parameter.
 */
fun subsystemFromClipboardText(eveData: EveData, text: String): SubsystemType? = eveData.typeFromClipboardText(text)

/**
 * Any cargo or subsystem type is accepted, and a missing amount becomes 1.
 */
fun EveData.cargoItemFromClipboardText(text: String): Pair<EveItemType, Int>? =
    itemFromClipboardText(text)?.let { (itemType, amount) -> itemType to (amount ?: 1) }

/**
 * The action is shown disabled when there is no fit handle, and does nothing if run without one.
 */
fun SlotContextAction.Companion.openFit(fitOpener: FitOpener, fitHandle: FitHandle?) = SlotContextAction(
    displayName = "Open Fit",
    enabled = fitHandle != null,
    icon = { Icons.OpenInNew() },
    action = { fitHandle?.let(fitOpener::openFitPreferCurrentWindow) },
)

/**
 * Scans every module type on each call; true as soon as one command burst is found that the ship
 * can fit.
 */
fun EveData.canFitCommandBursts(shipType: ShipType) = moduleTypes.any { isCommandBurst(it) && shipType.canFit(it) }
