/*
 * Builds the fit editor's list sections (tactical mode, drones, implants, boosters, cargo and
 * environments) as rows of a grid. Every list edit snapshots the fit's list as plain specs,
 * applies a mutation to a copy, and yields an undoable action that removes the whole list and
 * re-adds it from specs. All actions go through the undo/redo queue taken from the composition.
 * Each section returns how many grid rows it used, 0 when it is hidden, so the caller can start
 * the next section after them. Row indices in edits are positions in the snapshot, which follows
 * the fit's own list order.
 */
package ixlavik.ui.fiteditor

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import compose.widgets.GridScope
import eve.data.BoosterType
import eve.data.DroneType
import eve.data.EnvironmentType
import eve.data.EveData
import eve.data.EveItemType
import eve.data.ImplantType
import eve.data.TacticalModeType
import eve.data.bandwidthUsed
import ixlavik.IxlavikContext
import ixlavik.LocalIxlavikWindowManager
import ixlavik.TestTags
import ixlavik.fitting.EveItem
import ixlavik.fitting.Fit
import ixlavik.fitting.FittingEngine
import ixlavik.fitting.TacticalMode
import ixlavik.ui.Icons
import ixlavik.ui.fiteditor.effectcolumn.displayedBoosterEffect
import ixlavik.ui.fiteditor.effectcolumn.displayedDroneGroupEffect
import ixlavik.ui.fiteditor.effectcolumn.displayedEnvironmentEffect
import ixlavik.ui.fiteditor.effectcolumn.displayedImplantEffect
import ixlavik.ui.fiteditor.effectcolumn.displayedTacticalModeEffect
import ixlavik.ui.shortName
import ixlavik.ui.widgets.SlotRow
import ixlavik.utils.AutoSuggest
import ixlavik.utils.onEmptyQueryReturn

/**
 * An edit of one of the fit's lists of items (drones, implants, ...): the list is put back whole as
 * [edit] leaves it, and reverting puts back the list as it was. Null when [edit] changes nothing.
 */
internal fun <S> listEditAction(current: List<S>, set: FittingEngine.ModificationScope.(List<S>) -> Unit, edit: MutableList<S>.() -> Unit): FitEditingAction? {
    // The copy is edited so current stays intact as the state to restore on revert.
    val edited = current.toMutableList().apply(edit)
    // Specs are data classes or pairs, so this compares content; an edit that changes nothing adds
    // no entry to the undo queue.
    if (edited == current) return null
    // Both directions rebuild the list from a full snapshot, so redo and undo don't depend on item
    // identity.
    return fitEditingAction({ set(edited) }, { set(current) })
}

/**
 * Snapshot of one drone group; data-class equality lets listEditAction detect no-op edits.
 */
private data class DroneSpec(val type: DroneType, val amount: Int, val active: Boolean)

/**
 * Restoring removes every current group, iterating over a copy so removal doesn't disturb the
 * loop, and then re-adds groups in spec order.
 */
private fun dronesAction(fit: Fit, edit: MutableList<DroneSpec>.() -> Unit) =
    listEditAction(fit.drones.all.map { DroneSpec(it.type, it.amount, it.active) }, { specs ->
        fit.drones.all.toList().forEach { remove(it) }
        // The active state is reapplied after adding, so groups come back with their former state.
        specs.forEach { setActive(addDroneGroup(fit, it.type, it.amount), it.active) }
    }, edit)

/**
 * Snapshot of an implant or booster: its type and whether it is enabled.
 */
private data class EnablableSpec<T : EveItemType>(val type: T, val enabled: Boolean)

/**
 * Same rebuild pattern as drones: clear all fitted implants, then refit each in order with its
 * enabled state.
 */
private fun implantsAction(fit: Fit, edit: MutableList<EnablableSpec<ImplantType>>.() -> Unit) =
    listEditAction(fit.implants.fitted.map { EnablableSpec(it.type, it.enabled) }, { specs ->
        fit.implants.fitted.toList().forEach { remove(it) }
        specs.forEach { setEnabled(fitImplant(fit, it.type), it.enabled) }
    }, edit)

/**
 * Same rebuild pattern as implants, for boosters.
 */
private fun boostersAction(fit: Fit, edit: MutableList<EnablableSpec<BoosterType>>.() -> Unit) =
    listEditAction(fit.boosters.fitted.map { EnablableSpec(it.type, it.enabled) }, { specs ->
        fit.boosters.fitted.toList().forEach { remove(it) }
        specs.forEach { setEnabled(fitBooster(fit, it.type), it.enabled) }
    }, edit)

/**
 * Cargo is snapshotted as type and amount pairs, in content order.
 */
private fun cargoAction(fit: Fit, edit: MutableList<Pair<EveItemType, Int>>.() -> Unit) =
    listEditAction(fit.cargohold.contents.map { it.type to it.amount }, { items ->
        fit.cargohold.contents.toList().forEach { remove(it) }
        items.forEach { (itemType, amount) -> addCargoItem(fit, itemType, amount) }
    }, edit)

/**
 * Environments carry only their type, so the snapshot is the list of types.
 */
private fun environmentsAction(fit: Fit, edit: MutableList<EnvironmentType>.() -> Unit) =
    listEditAction(fit.environments.map { it.type }, { types ->
        fit.environments.toList().forEach { remove(it) }
        types.forEach { addEnvironment(fit, it) }
    }, edit)

/**
 * Appending always changes the list's size, so the action is never null here and the assertion
 * holds.
 */
fun addCargoItemAction(fit: Fit, itemType: EveItemType, amount: Int): FitEditingAction = cargoAction(fit) { add(itemType to amount) }!!

/**
 * Sets the amount of the cargo item at [index], at least one; null if it has that amount.
 */
fun setCargoAmountAction(fit: Fit, index: Int, amount: Int): FitEditingAction? =
    cargoAction(fit) { this[index] = this[index].first to amount.coerceAtLeast(1) }

/**
 * Null when the fit has no tactical mode or already uses this type; reverting sets back the
 * previous type.
 */
private fun setTacticalModeAction(fit: Fit, tacticalModeType: TacticalModeType): FitEditingAction? {
    val prevType = fit.tacticalMode?.type ?: return null
    if (prevType == tacticalModeType) return null
    return fitEditingAction({ setTacticalMode(fit, tacticalModeType) }, { setTacticalMode(fit, prevType) })
}

/**
 * As many drones of the type as the fit can use, but no more than 5 (and at least 1).
 */
private fun defaultDroneAmount(fit: Fit, droneType: DroneType) = minOf(
    5.0,
    fit.drones.bandwidth.available / droneType.bandwidthUsed,
    fit.drones.capacity.available / droneType.volume,
    fit.drones.activeCount.available,
).toInt().coerceAtLeast(1)

/**
 * Null actions, meaning no-op edits, are skipped instead of being queued.
 */
private fun FitEditorUndoRedoQueue.perform(action: FitEditingAction?) {
    action?.let { performAndAppend(it) }
}

/**
 * A section of a title row, a row for each of [itemCount] items, and an empty row to add one.
 */
@Composable
private fun GridScope.ItemListSection(
    firstRowIndex: Int,
    isFirst: Boolean,
    title: String,
    itemCount: Int,
    itemRow: @Composable GridScope.(index: Int) -> Unit,
    emptyRow: @Composable GridScope.() -> Unit,
): Int {
    // Layout: the title at firstRowIndex, one row per item, then the empty row. With 3 items from
    // row 10, the title is row 10, items are rows 11 to 13, the empty row is row 14, and 5 is
    // returned.
    SectionTitleRow(firstRowIndex, isFirst, AnnotatedString(title))
    for (index in 0 until itemCount) inEditorRow(firstRowIndex + 1 + index) { itemRow(index) }
    inEditorRow(firstRowIndex + 1 + itemCount) { emptyRow() }
    return itemCount + 2
}

/**
 * Shown only when the fit has a tactical mode and its ship type has tactical modes; it always
 * takes two rows.
 */
@Composable
internal fun GridScope.TacticalModeSection(firstRowIndex: Int, isFirst: Boolean, fit: Fit): Int {
    val tacticalMode = fit.tacticalMode?.takeIf { fit.ship.type.hasTacticalModes } ?: return 0
    SectionTitleRow(firstRowIndex, isFirst, AnnotatedString("Tactical Mode"))
    inEditorRow(firstRowIndex + 1) { TacticalModeRow(fit, tacticalMode) }
    return 2
}

@Composable
private fun GridScope.TacticalModeRow(fit: Fit, tacticalMode: TacticalMode) {
    val undoRedoQueue = LocalFitEditorUndoRedoQueue.current
    val windowManager = LocalIxlavikWindowManager.current
    val shipType = fit.ship.type
    // Modes sorted by kind give the carousel's order for the arrow keys. getValue throws if the
    // ship type has no entry.
    val carousel = remember(shipType) {
        Carousel(IxlavikContext.eveData.tacticalModeTypesByShipType.getValue(shipType).values.sortedBy { it.kind })
    }
    // Arrow-key steps pass true and selector picks pass false, so only stepping slides the label;
    // no-op changes queue nothing.
    fun setTacticalMode(type: TacticalModeType, animate: Boolean) =
        setTacticalModeAction(fit, type)?.let { undoRedoQueue.performAndAppend(it.withCarouselAnimation(animate)) }
    SlotRow(
        modifier = Modifier.testTag(TestTags.FitEditor.tacticalModeRow),
        keyShortcuts = Modifier.carouselShortcuts(carousel, tacticalMode.type) { setTacticalMode(it, true) },
        actions = listOf(SlotContextAction.showInfo(windowManager, tacticalMode)),
        editedContent = { onEditingCompleted ->
            val autoSuggest = IxlavikContext.autoSuggest.tacticalModes(shipType)
            ItemSelectorRow(
                onItemSelected = {
                    onEditingCompleted()
                    setTacticalMode(it, false)
                },
                onEditingCancelled = onEditingCompleted,
                autoSuggest = remember(autoSuggest) { autoSuggest.onEmptyQueryReturn { carousel.items } },
                itemLabel = { it.shortName() },
                suggestedItemContent = { type, _ -> DefaultSuggestedEveItemTypeIcon(type) },
                placeholderText = "Tactical mode",
            )
        },
    ) {
        // The icon sits in cell 1, the name carousel spans cells 2 to 4, and the effect text is in
        // cell 6.
        cell(1) { TypeIconCellContent(tacticalMode) }
        cell(2, colSpan = 3) { CarouselSlotContent(carousel, tacticalMode.type, itemLabel = { it.shortName() }) }
        TextAndTooltipCell(displayedTacticalModeEffect(fit, tacticalMode), cellIndex = 6)
    }
}

/**
 * The section stays visible for a ship that can't fit drones but still has some, so they can be
 * removed.
 */
@Composable
internal fun GridScope.DronesSection(firstRowIndex: Int, isFirst: Boolean, fit: Fit): Int {
    if (!fit.drones.canFitDrones && fit.drones.all.isEmpty()) return 0
    val undoRedoQueue = LocalFitEditorUndoRedoQueue.current
    val clipboardManager = LocalClipboardManager.current
    val windowManager = LocalIxlavikWindowManager.current
    // Each edit snapshots the current drone groups, so indices refer to the fit's current order.
    fun edit(block: MutableList<DroneSpec>.() -> Unit) = undoRedoQueue.perform(dronesAction(fit, block))
    // The insert index is clamped to the list size, so the empty row's Int.MAX_VALUE appends. A
    // pasted group without an amount gets the default amount, and it is always added active.
    val paste = { index: Int ->
        SlotContextAction.pasteFromClipboard(clipboardManager, { eveData, text -> eveData.droneGroupFromClipboardText(text) }) { (droneType, amount) ->
            edit { add(index.coerceAtMost(size), DroneSpec(droneType, amount ?: defaultDroneAmount(fit, droneType), true)) }
        }
    }
    // Row edits replace the spec at the row's index. Amount steps keep at least 1, so removing one
    // from a group of 1 leaves the list unchanged and queues nothing.
    return ItemListSection(
        firstRowIndex, isFirst, "Drones", fit.drones.all.size,
        itemRow = { index ->
            val droneGroup = fit.drones.all[index]
            fun addAmount(amount: Int) = edit { this[index] = this[index].let { it.copy(amount = (it.amount + amount).coerceAtLeast(1)) } }
            val toggleActive = { edit { this[index] = this[index].let { it.copy(active = !it.active) } } }
            val remove = { edit { removeAt(index) } }
            SlotRow(
                modifier = Modifier.testTag(TestTags.FitEditor.droneRow(index)),
                actions = listOf(
                    SlotContextAction.showInfo(windowManager, droneGroup),
                    SlotContextAction.Separator,
                    SlotContextAction.clear(remove),
                    SlotContextAction.addOneItem(::addAmount),
                    SlotContextAction.removeOneItem(::addAmount, enabled = droneGroup.amount > 1, showInContextMenu = true),
                    SlotContextAction.toggleEnabledState(toggleActive),
                    SlotContextAction.cutToClipboard(clipboardManager, remove, droneGroup::clipboardText),
                    SlotContextAction.copyToClipboard(clipboardManager, droneGroup::clipboardText),
                    paste(index),
                    SlotContextAction.addToCargo(undoRedoQueue, fit, droneGroup.type, droneGroup.amount),
                ),
                editedContent = { onEditingCompleted ->
                    AmountEditor(droneGroup.amount, onAmountSet = {
                        onEditingCompleted()
                        edit { this[index] = this[index].copy(amount = it) }
                    }, onEditingCompleted)
                },
            ) {
                // The label reads like "5× name". The state icon toggles active, and drones the
                // active tournament rules reject are drawn as illegal.
                ItemSlotContent(droneGroup.type, "${droneGroup.amount}× ${droneGroup.name}", { Icons.DroneGroupState(droneGroup.active, it) }, toggleActive,
                    illegal = !isDroneLegal(IxlavikContext.tournaments.activeRules, droneGroup.type))
                // The effect column, cell 6, is filled here because ItemSlotContent leaves it to
                // the caller.
                TextAndTooltipCell(displayedDroneGroupEffect(fit, droneGroup), cellIndex = 6)
            }
        },
        emptyRow = {
            EmptySlotRow("Empty Drone Slot", TestTags.FitEditor.droneRowEmpty, listOf(paste(Int.MAX_VALUE))) { onEditingCompleted ->
                ItemSelectorRow(
                    onItemSelected = {
                        onEditingCompleted()
                        edit { add(DroneSpec(it, defaultDroneAmount(fit, it), true)) }
                    },
                    onEditingCancelled = onEditingCompleted,
                    autoSuggest = IxlavikContext.autoSuggest.rememberForDroneTypes(fit),
                    itemLabel = DroneType::name,
                    suggestedItemContent = { type, _ -> DefaultSuggestedEveItemTypeIcon(type) },
                    placeholderText = "Drone name",
                    marketTreeItem = { it as? DroneType },
                )
            }
        },
    )
}

/**
 * Implants and boosters: one of each slot, enabled or not.
 */
@Composable
private fun <T : EveItemType, I : EveItem<T>> GridScope.EnablableItemsSection(
    firstRowIndex: Int,
    isFirst: Boolean,
    title: String,
    items: List<I>,
    isEnabled: (I) -> Boolean,
    isLegal: (T) -> Boolean,
    editAction: (MutableList<EnablableSpec<T>>.() -> Unit) -> FitEditingAction?,
    slotOf: (T) -> Int,
    typeFromClipboardText: (EveData, String) -> T?,
    autoSuggest: @Composable (slot: Int?) -> AutoSuggest<T>,
    itemLabel: (T) -> String,
    marketTreeItem: (EveItemType) -> T?,
    effectCell: @Composable GridScope.GridRowScope.(I) -> Unit,
    rowTag: (Int) -> String,
    emptyRowTag: String,
): Int {
    // Shared by implants and boosters; editAction supplies the list-specific snapshot and rebuild.
    val undoRedoQueue = LocalFitEditorUndoRedoQueue.current
    val clipboardManager = LocalClipboardManager.current
    val windowManager = LocalIxlavikWindowManager.current
    fun edit(block: MutableList<EnablableSpec<T>>.() -> Unit) = undoRedoQueue.perform(editAction(block))
    // An item replaces whatever occupies its slot, then is inserted at the clamped index. With [A
    // slot 1, B slot 2, C slot 3], picking D for slot 2 at index 1 removes B and gives [A, D, C];
    // picking E for slot 3 at index 1 removes C and gives [A, E, B].
    fun fitItem(type: T, index: Int) = edit {
        removeAll { slotOf(it.type) == slotOf(type) }
        add(index.coerceAtMost(size), EnablableSpec(type, true))
    }
    // Pasting at a row inserts there, and the empty row's Int.MAX_VALUE appends; the pasted item's
    // slot decides which item it replaces.
    val paste = { index: Int -> SlotContextAction.pasteFromClipboard(clipboardManager, typeFromClipboardText) { fitItem(it, index) } }
    // A row's editor passes its item's slot so suggestions are limited to it, giving a placeholder
    // like "Slot 3 implant name". The empty row passes null for unrestricted suggestions and
    // "implant name".
    @Composable
    fun GridScope.GridRowScope.Selector(slot: Int?, index: Int, onEditingCompleted: () -> Unit) = ItemSelectorRow(
        onItemSelected = {
            onEditingCompleted()
            fitItem(it, index)
        },
        onEditingCancelled = onEditingCompleted,
        autoSuggest = autoSuggest(slot),
        itemLabel = itemLabel,
        suggestedItemContent = { type, _ -> DefaultSuggestedEveItemTypeIcon(type) },
        placeholderText = (if (slot == null) "" else "Slot $slot ") + title.removeSuffix("s").lowercase() + " name",
        marketTreeItem = marketTreeItem,
    )
    // Removing or toggling edits the snapshot at the row's index, which matches the items list
    // because both come from the fit's fitted list.
    return ItemListSection(
        firstRowIndex, isFirst, title, items.size,
        itemRow = { index ->
            val item = items[index]
            val toggleEnabled = { edit { this[index] = this[index].let { it.copy(enabled = !it.enabled) } } }
            val remove = { edit { removeAt(index) } }
            SlotRow(
                modifier = Modifier.testTag(rowTag(index)),
                actions = listOf(
                    SlotContextAction.showInfo(windowManager, item),
                    SlotContextAction.Separator,
                    SlotContextAction.clear(remove),
                    SlotContextAction.toggleEnabledState(toggleEnabled),
                    SlotContextAction.cutToClipboard(clipboardManager, remove, item::clipboardText),
                    SlotContextAction.copyToClipboard(clipboardManager, item::clipboardText),
                    paste(index),
                ),
                editedContent = { onEditingCompleted -> Selector(slotOf(item.type), index, onEditingCompleted) },
            ) {
                // The enabled icon toggles the item's state; legality is decided per type by the
                // caller.
                ItemSlotContent(item.type, itemLabel(item.type), { Icons.ItemEnabledState(isEnabled(item), it) }, toggleEnabled, illegal = !isLegal(item.type))
                // The caller's effect cell fills the effect column.
                effectCell(item)
            }
        },
        emptyRow = {
            EmptySlotRow("Empty ${title.removeSuffix("s")} Slot", emptyRowTag, listOf(paste(Int.MAX_VALUE))) { onEditingCompleted ->
                Selector(null, Int.MAX_VALUE, onEditingCompleted)
            }
        },
    )
}

/**
 * Always shown, even when no implant is fitted.
 */
@Composable
internal fun GridScope.ImplantsSection(firstRowIndex: Int, isFirst: Boolean, fit: Fit) = EnablableItemsSection(
    firstRowIndex, isFirst, "Implants", fit.implants.fitted,
    isEnabled = { it.enabled },
    isLegal = { isImplantLegal(IxlavikContext.tournaments.activeRules, it) },
    editAction = { implantsAction(fit, it) },
    slotOf = ImplantType::slot,
    typeFromClipboardText = { eveData, text -> eveData.typeFromClipboardText<ImplantType>(text) },
    autoSuggest = { slot -> if (slot == null) IxlavikContext.autoSuggest.implantTypes else IxlavikContext.autoSuggest.rememberForImplantTypes(slot) },
    itemLabel = ImplantType::name,
    marketTreeItem = { it as? ImplantType },
    effectCell = { TextAndTooltipCell(displayedImplantEffect(fit, it), cellIndex = 6) },
    rowTag = TestTags.FitEditor::implantRow,
    emptyRowTag = TestTags.FitEditor.implantRowEmpty,
)

/**
 * Hidden only when boosters are illegal under the active rules and none are fitted. Legality here
 * ignores the type, so either every booster is legal or none is.
 */
@Composable
internal fun GridScope.BoostersSection(firstRowIndex: Int, isFirst: Boolean, fit: Fit): Int {
    if (!areBoostersLegal(IxlavikContext.tournaments.activeRules) && fit.boosters.fitted.isEmpty()) return 0
    return EnablableItemsSection(
        firstRowIndex, isFirst, "Boosters", fit.boosters.fitted,
        isEnabled = { it.enabled },
        isLegal = { areBoostersLegal(IxlavikContext.tournaments.activeRules) },
        editAction = { boostersAction(fit, it) },
        slotOf = BoosterType::slot,
        typeFromClipboardText = { eveData, text -> eveData.typeFromClipboardText<BoosterType>(text) },
        autoSuggest = { slot -> if (slot == null) IxlavikContext.autoSuggest.boosterTypes else IxlavikContext.autoSuggest.rememberForBoosterTypes(slot) },
        itemLabel = BoosterTypeName,
        marketTreeItem = { it as? BoosterType },
        effectCell = { TextAndTooltipCell(displayedBoosterEffect(fit, it), cellIndex = 6) },
        rowTag = TestTags.FitEditor::boosterRow,
        emptyRowTag = TestTags.FitEditor.boosterRowEmpty,
    )
}

/**
 * A ship without cargo capacity gets no cargo section.
 */
@Composable
internal fun GridScope.CargoholdSection(firstRowIndex: Int, isFirst: Boolean, fit: Fit): Int {
    if (fit.cargohold.capacity.total <= 0.0) return 0
    val undoRedoQueue = LocalFitEditorUndoRedoQueue.current
    val clipboardManager = LocalClipboardManager.current
    // Rebuilt only when the queue or the fit changes.
    val addCargoItem = remember(undoRedoQueue, fit) { CargoItemAdder(undoRedoQueue, fit) }
    // A set built once, so checking each market tree type for membership is a hash lookup.
    val cargoItemTypes = remember { IxlavikContext.eveData.cargoItemTypes.toSet() }
    return ItemListSection(
        firstRowIndex, isFirst, "Cargohold", fit.cargohold.contents.size,
        itemRow = { index ->
            val cargoItem = fit.cargohold.contents[index]
            fun addAmount(amount: Int) = undoRedoQueue.perform(setCargoAmountAction(fit, index, cargoItem.amount + amount))
            val remove = { undoRedoQueue.perform(cargoAction(fit) { removeAt(index) }) }
            SlotRow(
                modifier = Modifier.testTag(TestTags.FitEditor.cargoRow(index)),
                actions = listOf(
                    SlotContextAction.clear(remove),
                    SlotContextAction.addOneItem(::addAmount),
                    SlotContextAction.removeOneItem(::addAmount, enabled = cargoItem.amount > 1, showInContextMenu = true),
                    SlotContextAction.cutToClipboard(clipboardManager, remove, cargoItem::clipboardText),
                    SlotContextAction.copyToClipboard(clipboardManager, cargoItem::clipboardText),
                ),
                editedContent = { onEditingCompleted ->
                    AmountEditor(cargoItem.amount, onAmountSet = {
                        onEditingCompleted()
                        undoRedoQueue.perform(setCargoAmountAction(fit, index, it))
                    }, onEditingCompleted)
                },
            ) {
                // Cargo rows have no state icon and no effect cell; legality comes from the active
                // tournament rules.
                ItemSlotContent(cargoItem.type, "${cargoItem.amount}× ${cargoItem.type.name}", illegal = !isCargoItemLegal(IxlavikContext.tournaments.activeRules, cargoItem.type))
            }
        },
        emptyRow = {
            val paste = SlotContextAction.pasteFromClipboard(clipboardManager, ClipboardCargoItemReader) { (itemType, amount) -> addCargoItem(itemType, amount) }
            EmptySlotRow("Empty Cargo Slot", TestTags.FitEditor.cargoRowEmpty, listOf(paste)) { onEditingCompleted ->
                ItemSelectorRow(
                    onItemSelected = {
                        onEditingCompleted()
                        addCargoItem(it, 1)
                    },
                    onEditingCancelled = onEditingCompleted,
                    autoSuggest = IxlavikContext.autoSuggest.cargoItemTypes,
                    itemLabel = EveItemType::name,
                    suggestedItemContent = { type, _ -> DefaultSuggestedEveItemTypeIcon(type) },
                    placeholderText = "Cargo item name",
                    marketTreeItem = { itemType -> itemType.takeIf { it in cargoItemTypes } },
                )
            }
        },
    )
}

/**
 * Hidden when the active rules allow no environments and the fit has none; existing ones stay
 * visible so they can be cleared.
 */
@Composable
internal fun GridScope.EnvironmentsSection(firstRowIndex: Int, isFirst: Boolean, fit: Fit): Int {
    if (!hasEnvironments(IxlavikContext.tournaments.activeRules) && fit.environments.isEmpty()) return 0
    val undoRedoQueue = LocalFitEditorUndoRedoQueue.current
    val windowManager = LocalIxlavikWindowManager.current
    return ItemListSection(
        firstRowIndex, isFirst, "Environment", fit.environments.size,
        itemRow = { index ->
            val environment = fit.environments[index]
            SlotRow(
                modifier = Modifier.testTag(TestTags.FitEditor.environmentRow(index)),
                actions = listOf(
                    SlotContextAction.showInfo(windowManager, environment),
                    SlotContextAction.Separator,
                    SlotContextAction.clear { undoRedoQueue.perform(environmentsAction(fit) { removeAt(index) }) },
                ),
                editedContent = NotEditable,
            ) {
                // Environments have no state icon, and their rows can't be edited in place: the
                // NotEditable content ends editing at once.
                ItemSlotContent(environment.type, environment.name)
                // The effect text goes in cell 6, like the other sections.
                TextAndTooltipCell(displayedEnvironmentEffect(fit, environment), cellIndex = 6)
            }
        },
        emptyRow = {
            EmptySlotRow("Empty Environment Slot", TestTags.FitEditor.environmentRowEmpty) { onEditingCompleted ->
                ItemSelectorRow(
                    onItemSelected = {
                        onEditingCompleted()
                        undoRedoQueue.perform(environmentsAction(fit) { add(it) })
                    },
                    onEditingCancelled = onEditingCompleted,
                    autoSuggest = IxlavikContext.autoSuggest.environmentTypes,
                    itemLabel = EnvironmentType::name,
                    suggestedItemContent = { type, _ -> DefaultSuggestedEveItemTypeIcon(type) },
                    placeholderText = "Environment name",
                )
            }
        },
    )
}
