/*
 * Shows the item types of one market group as a selectable grid whose columns depend on what kind
 * of items the group holds. MarketGroupItemsList picks an EveItemKind with kind(), sorts the items
 * with that kind's comparator, and has marketGroupItemCells draw one row per item through
 * MarketGroupItemRowContent. One single-item selection model is shared by the grid, keyboard
 * navigation, the copy shortcut and the context menu, and a snapshotFlow passes each non-null
 * selection to the caller. A right click selects its row and opens the context menu at the press
 * point, converted into the container's coordinates. sortedForDisplay applies the same kind and
 * ordering without composing anything.
 */
package ixlavik.ui.market

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.DropdownMenuState
import androidx.compose.material.SnackbarHostState
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import compose.input.KeyShortcut
import compose.input.onKeyShortcut
import compose.utils.close
import compose.utils.focusWhenClicked
import compose.widgets.ContentWithScrollbar
import compose.widgets.GridScope
import compose.widgets.ScrollShadow
import compose.widgets.SimpleGrid
import compose.widgets.SimpleGridHeaderRow
import compose.widgets.SingleItemListSelectionModel
import compose.widgets.TextCell
import compose.widgets.moveSelectionWithKeys
import compose.widgets.rememberSingleItemSelectionModel

import eve.data.ChargeType
import eve.data.DroneType
import eve.data.EveData
import eve.data.EveItemType
import eve.data.ImplantType
import eve.data.MarketGroup
import eve.data.ModuleSlotType
import eve.data.ModuleType
import eve.data.ShipType
import eve.data.asCalibration
import eve.data.asCpu
import eve.data.asPower
import eve.data.asVolume
import eve.data.typeid.isCapBooster

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import ixlavik.IxlavikContext
import ixlavik.LocalIxlavikWindowManager
import ixlavik.ui.Icons
import ixlavik.ui.LocalSnackbarHost
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.widgets.ContextMenu
import ixlavik.ui.widgets.MenuItem
import ixlavik.ui.widgets.emptyIcon
import ixlavik.utils.setText

/**
 * Used by both the header row and the data rows, so their columns line up; the end side adds a
 * small gap on top of the edge margin.
 */
private val ITEM_LIST_HORIZONTAL_ROW_PADDING = PaddingValues(
    start = IxlavikTheme.spacing.horizontalEdgeMargin,
    top = 0.dp,
    end = IxlavikTheme.spacing.horizontalEdgeMargin + IxlavikTheme.spacing.small,
    bottom = 0.dp,
)

/**
 * A null list means no group is chosen and shows a placeholder; an empty list still builds the
 * grid, with kind Other and no rows.
 */
@Composable
fun MarketGroupItemsList(
    itemTypes: List<EveItemType>?, marketGroup: MarketGroup?, 
    onItemTypeSelected: (EveItemType) -> Unit, modifier: Modifier
) {
    if (itemTypes == null) {
        Box(modifier.padding(IxlavikTheme.spacing.edgeMargins), Alignment.TopStart) {
            Text("No market group selected", Modifier.align(Alignment.Center))
        }
        return
    }

    val eveData = IxlavikContext.eveData
    // Kind and sort order are recomputed only when marketGroup or itemTypes change; eveData is not
    // a key.
    val (itemKind, sortedItemTypes) = remember(marketGroup, itemTypes) {
        val itemKind = kind(eveData, itemTypes, marketGroup)
        itemKind to itemTypes.sortedWith(itemKind.itemComparator(eveData))
    }

    // Holds the container's position so the context menu can be placed relative to it. It is
    // state, so the rows get it once the container is first placed.
    var dropdownContainerCoordinates: LayoutCoordinates? by remember { mutableStateOf(null) }
    val containerModifier = modifier
        .onGloballyPositioned { dropdownContainerCoordinates = it }

    Column(containerModifier, Arrangement.Top, Alignment.Start) {
        // Shared between the rows, which set it to Open on a right click, and ContextMenu, which
        // reads it.
        val contextMenuState = remember { mutableStateOf(DropdownMenuState(DropdownMenuState.Status.Closed)) }
        // Built from the sorted list, so a row's index passed to selectIndex refers to the same
        // item the row shows.
        val itemTypeSelectionModel = rememberSingleItemSelectionModel(sortedItemTypes)

        // Kinds without column names get no header; the grid below adds a top edge margin in that
        // case so the first row is not flush with the top.
        itemKind.columnNames?.let { columnHeaders ->
            SimpleGridHeaderRow(
                modifier = Modifier
                    .padding(ITEM_LIST_HORIZONTAL_ROW_PADDING)
                    .padding(vertical = IxlavikTheme.spacing.medium),
                columnWidths = itemKind.columnWidths,
                cellContentAlignment = remember(itemKind.columnAlignments) { MarketGroupAlignmentGetter(itemKind.columnAlignments) }
            ) {
                // A null header still takes a cell, keeping header column indices matched to the
                // row cells, such as the icon in column 0.
                columnHeaders.forEachIndexed { col, header ->
                    when (header) {
                        null -> EmptyCell(col)
                        else -> TextCell(col, header)
                    }
                }
            }
        }

        val clipboardManager = LocalClipboardManager.current
        val snackbar = LocalSnackbarHost.current
        val coroutineScope = rememberCoroutineScope()
        ContentWithScrollbar {
            // The same scrollState drives both the shadows and the grid's vertical scroll, so
            // shadows follow the actual scroll position.
            ScrollShadow(scrollState, top = true, bottom = true)
            SimpleGrid(
                modifier = Modifier
                    .verticalScroll(scrollState)
                    .padding(top = if (itemKind.columnNames == null) IxlavikTheme.spacing.verticalEdgeMargin else 0.dp)
                    .focusWhenClicked()
                    .moveSelectionWithKeys(itemTypeSelectionModel, pageSize = { 10 })
                    .onKeyShortcut(KeyShortcut.copyToClipboard) { 
                        // With no selected row the shortcut does nothing.
                        itemTypeSelectionModel.selectedItem()?.also { item ->
                            copyToClipboard(item, clipboardManager, coroutineScope, snackbar)
                        } 
                    },
                rowModifier = Modifier
                    .padding(ITEM_LIST_HORIZONTAL_ROW_PADDING)
                    .height(IxlavikTheme.sizes.marketTreeItemHeight),
                selectionModel = itemTypeSelectionModel,
                columnWidths = itemKind.columnWidths,
                cellContentAlignment = remember(itemKind.columnAlignments) { MarketGroupAlignmentGetter(itemKind.columnAlignments) }
            ) {
                marketGroupItemCells(
                    sortedItemTypes, 
                    itemTypeSelectionModel, 
                    dropdownContainerCoordinates, 
                    contextMenuState, 
                    itemKind
                )
            }

            // Report the selected item type to the listener
            LaunchedEffect(itemTypeSelectionModel) {
                // snapshotFlow emits only when the selected item changes, so selecting the same
                // item again does not call the listener again, and clearing the selection is never
                // reported.
                snapshotFlow { itemTypeSelectionModel.selectedItem() }.collect { itemType ->
                    if (itemType != null)
                        onItemTypeSelected(itemType)
                }
            }
        }

        // Both actions use the selected item, which a right click sets before the menu opens.
        ContextMenu(contextMenuState.value) {
            menuItem(
                itemTypeSelectionModel, 
                contextMenuState, 
                "Copy", 
                icon = { Icons.Copy() },
                keyShortcut = KeyShortcut.copyToClipboard,
                action = remember(clipboardManager, coroutineScope, snackbar) {{ item -> 
                    copyToClipboard(item, clipboardManager, coroutineScope, snackbar)
                }}
            )
            val windowManager = LocalIxlavikWindowManager.current
            menuItem(
                itemTypeSelectionModel,
                contextMenuState,
                "Show Info",
                icon = { Icons.EveItemInfo() },
                action = remember(windowManager) { { item -> windowManager.showItemInfoWindow(item) } }
            )
        }
    }
}

/**
 * Uses the same kind rule and comparator as MarketGroupItemsList, so the result matches the order
 * the grid shows; eveData comes from IxlavikContext.
 */
fun List<EveItemType>.sortedForDisplay(parentMarketGroup: MarketGroup?): List<EveItemType> {
    val eveData = IxlavikContext.eveData
    val itemKind = kind(eveData, this, parentMarketGroup)
    val comparator = itemKind.itemComparator(eveData)
    return this.sortedWith(comparator)
}

/**
 * The first matching branch wins. The empty check must come first because all() is true on an
 * empty list, which would make every empty group a Rig. Rig is tested before Module because rigs
 * are modules too: all rigs give Rig, rigs mixed with other modules give Module.
 */
private fun kind(eveData: EveData, itemTypes: List<EveItemType>, marketGroup: MarketGroup?) = when {
        itemTypes.isEmpty() -> EveItemKind.Other
        itemTypes.all { it is ModuleType && it.slotType == ModuleSlotType.RIG } -> EveItemKind.Rig
        itemTypes.all { it is ModuleType } -> EveItemKind.Module
        itemTypes.all { it is ShipType } -> EveItemKind.Ship
        itemTypes.all { it is DroneType } -> EveItemKind.Drone
        // Only when every charge is a cap booster; a group mixing other charges falls through to
        // the market-group checks and then to `Other`.
        itemTypes.all { it is ChargeType && with(eveData) { it.isCapBooster() } } -> EveItemKind.CapBoosterCharge
        // Market group ancestry is consulted only after every type-based check fails; a null
        // marketGroup never matches here.
        isDescendentOf(marketGroup, eveData, eveData.marketGroups.filaments) -> EveItemKind.Filaments
        isDescendentOf(marketGroup, eveData, eveData.marketGroups.attributeEnhancers) -> EveItemKind.AttributeEnhancer
        else -> EveItemKind.Other
    }

/**
 * False for a null group; otherwise true when group is an ancestor of marketGroup according to
 * eveData.marketGroups.
 */
private fun isDescendentOf(
    marketGroup: MarketGroup?, 
    eveData: EveData, 
    group: MarketGroup
): Boolean = marketGroup != null && eveData.marketGroups.isAncestorOf(group, marketGroup)

/**
 * Column 0 holds the icon and column 1 the name on one line, cut with an ellipsis; the
 * kind-specific rows below add their cells from column 2 on.
 */
@Composable
private fun GridScope.GridRowScope.IconAndNameItemCells(itemType: EveItemType) {
    cell(0) { Icons.EveItemType(itemType, Modifier.size(IxlavikTheme.sizes.marketTreeItemIconSize)) }
    cell(1) { 
        Text(
            itemType.name, 
            overflow = TextOverflow.Ellipsis,
            softWrap = true,
            maxLines = 1
        )
    }
}

@Composable
internal fun GridScope.GridRowScope.DefaultItemCells(itemType: EveItemType) {
    IconAndNameItemCells(itemType)
}

@Composable
internal fun GridScope.GridRowScope.ShipItemCells(shipType: ShipType) {
    IconAndNameItemCells(shipType)
    // Columns 2 to 4 hold the high, medium and low slot counts.
    cell(2) { Text("${shipType.fitting.slots.high}") }
    cell(3) { Text("${shipType.fitting.slots.med}") }
    cell(4) { Text("${shipType.fitting.slots.low}") }
}

@Composable
internal fun GridScope.GridRowScope.AttributeEnhancingImplant(implantType: ImplantType) {
    IconAndNameItemCells(implantType)
    // A bonus of 3 shows as "+3"; a missing bonus leaves the cell blank.
    cell(2) { Text(implantType.skillLearningBonus?.let { "+$it" } ?: "") }
}

@Composable
internal fun GridScope.GridRowScope.ModuleItemRow(moduleType: ModuleType) {
    IconAndNameItemCells(moduleType)
    // Modules without a power or CPU need show blank cells.
    cell(2) { Text(moduleType.powerNeed?.asPower(false) ?: "") }
    cell(3) { Text(moduleType.cpuNeed?.asCpu(false) ?: "") }
}

@Composable
internal fun GridScope.GridRowScope.RigItemRow(moduleType: ModuleType) {
    IconAndNameItemCells(moduleType)
    cell(2) { Text(moduleType.calibrationNeed?.asCalibration(false) ?: "") }
}

@Composable
internal fun GridScope.GridRowScope.CapBoosterChargeItemRow(chargeType: ChargeType) {
    IconAndNameItemCells(chargeType)
    // Volume is not nullable here, so this cell is always filled.
    cell(2) { Text(chargeType.volume.asVolume(false)) }
}

/**
 * The rows of [itemTypes], drawn by [itemKind]; a right click selects a row and opens the context
 * menu where it was pressed.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
private fun GridScope.marketGroupItemCells(
    itemTypes: List<EveItemType>,
    selectionModel: SingleItemListSelectionModel<EveItemType>,
    dropdownContainerCoordinates: LayoutCoordinates?,
    contextMenuState: MutableState<DropdownMenuState>,
    itemKind: EveItemKind<*>,
) {
    // One coordinates holder is remembered per row position, updated each time that row is placed.
    itemTypes.forEachIndexed { index, itemType ->
        val rowCoordinates = remember { mutableStateOf<LayoutCoordinates?>(null) }
        row(
            index,
            Modifier
                .onGloballyPositioned { rowCoordinates.value = it }
                .onPointerEvent(PointerEventType.Press) { event ->
                    val row = rowCoordinates.value
                    // Only secondary presses are handled here, and only after the row has been
                    // placed at least once; other presses are left to the grid.
                    if (event.buttons.isSecondaryPressed && row != null) {
                        selectionModel.selectIndex(index)
                        // The press position is local to the row; it is converted into the
                        // container's space so the menu opens under the pointer. If the container
                        // has not been placed yet, the row-local position is used as is.
                        val position = event.changes.first().position
                        contextMenuState.value.status = DropdownMenuState.Status.Open(
                            dropdownContainerCoordinates?.localPositionOf(row, position) ?: position
                        )
                    }
                }
                .then(defaultRowModifier),
        ) {
            // MarketGroupItemRowContent returns a row-scope composable, which is invoked at once
            // with this row scope.
            MarketGroupItemRowContent(itemKind, itemType)(this)
        }
    }
}

@Composable
private fun menuItem(
    itemTypeSelectionModel: SingleItemListSelectionModel<EveItemType>, 
    contextMenuState: MutableState<DropdownMenuState>, 
    text: String, 
    icon: @Composable () -> Unit = emptyIcon,
    keyShortcut: KeyShortcut? = null,
    action: (EveItemType) -> Unit
) {
    // The close callback is rebuilt whenever the menu state object is replaced; the action does
    // nothing when no row is selected.
    MenuItem(
        text = text,
        icon = icon,
        displayedKeyShortcut = keyShortcut,
        enabled = true,
        onCloseMenu = remember(contextMenuState.value) { { contextMenuState.value.close() } },
        action = remember(itemTypeSelectionModel, action) {{
            itemTypeSelectionModel.selectedItem()?.also { item -> action(item) } 
        }}
    )
}

/**
 * Copies only the item's name. The snackbar runs in a coroutine because showSnackbar suspends
 * until it is dismissed, while the clipboard write has already happened.
 */
private fun copyToClipboard(item: EveItemType, clipboardManager: ClipboardManager, coroutineScope: CoroutineScope, snackbar: SnackbarHostState) {
    clipboardManager.setText(item.name)
    coroutineScope.launch { snackbar.showSnackbar("Copied \"${item.name}\" to clipboard") }
}
