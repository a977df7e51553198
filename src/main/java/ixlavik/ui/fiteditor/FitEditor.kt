/*
 * Builds the fit editor: a header with fit actions and a skill set menu, and a scrollable grid of
 * sections whose rows a shared SlotSelectionModel selects and the keyboard navigates. Edits are
 * FitEditingAction objects whose perform and revert each run inside the fits' modifyAndSave;
 * engine IllegalArgumentExceptions are rethrown as FitEditorUndoRedoActionFailed. Each fit's undo
 * queue, selection and module groups live in a FitEditorFitSavedState kept in a map keyed by Fit,
 * so they outlive switching fits. A composed editor publishes its undo context into that state,
 * and the queue errors if used before any context is set.
 */
package ixlavik.ui.fiteditor

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import compose.input.KeyShortcut
import compose.input.KeyboardModifierMatcher
import compose.utils.focusWhenClicked
import compose.widgets.GridScope
import compose.widgets.SimpleGrid
import ixlavik.FitHandle
import ixlavik.IxlavikContext
import ixlavik.LocalIxlavikWindowManager
import ixlavik.SkillSetHandle
import ixlavik.TestTags
import ixlavik.fitting.Fit
import ixlavik.fitting.FittingEngine
import ixlavik.ui.Icons
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.graphs.GraphsWindowPane
import ixlavik.ui.widgets.ClickableText
import ixlavik.ui.widgets.IconMenuButton
import ixlavik.ui.widgets.LocalSlotRowModifier
import ixlavik.ui.widgets.LocalStandardDialogs
import ixlavik.ui.widgets.MenuButton
import ixlavik.ui.widgets.MenuItem
import ixlavik.utils.PlainUndoRedoAction
import ixlavik.utils.UndoRedoAction
import ixlavik.utils.UndoRedoQueue
import java.util.WeakHashMap
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.runBlocking

/**
 * The shortcuts of the fit editor's actions.
 */
object FitEditorKeyShortcuts {
    /**
     * A getter, so each access builds a fresh KeyboardModifierMatcher with cmd() applied, and
     * chains such as cmd.shift() start from their own instance.
     */
    private val cmd get() = KeyboardModifierMatcher().cmd()

    /**
     * Lists hold alternative keys for one action; for example, addOneItem accepts numpad plus, '='
     * and shift+'='.
     */
    val clearSlot = listOf(KeyShortcut(Key.Delete), KeyShortcut(Key.Backspace))
    val addOneItem = listOf(KeyShortcut(Key.NumPadAdd), KeyShortcut(Key.Equals), KeyShortcut(Key.Equals, KeyboardModifierMatcher().shift()))
    val removeOneItem = listOf(KeyShortcut(Key.Minus), KeyShortcut(Key.NumPadSubtract))
    /**
     * Both toggles use plain Space; alt+Space and shift+Space are the online and overheat
     * variants.
     */
    val toggleItemEnabled = listOf(KeyShortcut(Key.Spacebar))
    val toggleItemPrimaryState = listOf(KeyShortcut(Key.Spacebar))
    val toggleItemOnline = KeyShortcut(Key.Spacebar, KeyboardModifierMatcher().alt())
    val toggleItemOverheated = KeyShortcut(Key.Spacebar, KeyboardModifierMatcher().shift())
    val moveSlotUpKeyShortcut = KeyShortcut(Key.DirectionUp, cmd)
    val moveSlotDownKeyShortcut = KeyShortcut(Key.DirectionDown, cmd)
    val cutItemToClipboard = KeyShortcut(Key.X, cmd)
    val copyItemToClipboard = KeyShortcut.copyToClipboard
    val pasteItemFromClipboard = KeyShortcut(Key.V, cmd)
    val addToCargohold = KeyShortcut(Key.C, KeyboardModifierMatcher().alt())
    val mutate = KeyShortcut(Key.M, cmd)
    val revertToBase = KeyShortcut(Key.M, cmd.shift())
    val itemInfo = KeyShortcut(Key.I, cmd)
    val groupModules = KeyShortcut(Key.G, cmd)
    val previousCarouselItem = KeyShortcut(Key.DirectionLeft)
    val nextCarouselItem = KeyShortcut(Key.DirectionRight)
    val undo = KeyShortcut(Key.Z, cmd)
    /**
     * Redo accepts cmd+shift+Z and cmd+Y; the actions menu displays the first of these.
     */
    val redo = listOf(KeyShortcut(Key.Z, cmd.shift()), KeyShortcut(Key.Y, cmd))
}

/**
 * An edit of a fit through the engine; performing and reverting it saves the fit.
 */
interface FitEditingAction : UndoRedoAction<FitEditorUndoRedoContext> {
    /**
     * Implementations supply the engine edit and its inverse. perform and revert wrap them in
     * modifyAndSave, so each runs in a modification scope and the fit is saved afterwards.
     */
    context(FitEditorUndoRedoContext)
    fun FittingEngine.ModificationScope.performEdit()

    context(FitEditorUndoRedoContext)
    fun FittingEngine.ModificationScope.revertEdit()

    context(FitEditorUndoRedoContext)
    override suspend fun perform() = modifyAndSave { performEdit() }

    context(FitEditorUndoRedoContext)
    override suspend fun revert() = modifyAndSave { revertEdit() }
}

/**
 * The engine refuses edits it can't make (e.g. a module without a slot) with an
 * IllegalArgumentException; the editor shows its message.
 */
private suspend fun modifyAndSave(block: FittingEngine.ModificationScope.() -> Unit) = try {
    IxlavikContext.fits.modifyAndSave(block)
} catch (e: IllegalArgumentException) {
    // A null message falls back to toString, which includes the exception's class name.
    throw FitEditorUndoRedoActionFailed(e.message ?: e.toString())
}

/**
 * Builds a FitEditingAction from two lambdas. Undoing the action runs revertBlock, so revertBlock
 * must restore exactly what performBlock changed.
 */
fun fitEditingAction(
    performBlock: FittingEngine.ModificationScope.() -> Unit,
    revertBlock: FittingEngine.ModificationScope.() -> Unit,
): FitEditingAction = object : FitEditingAction {
    context(FitEditorUndoRedoContext)
    override fun FittingEngine.ModificationScope.performEdit() = performBlock()

    context(FitEditorUndoRedoContext)
    override fun FittingEngine.ModificationScope.revertEdit() = revertBlock()
}

/**
 * An undo/redo step that failed; the editor shows [errorMessage].
 */
class FitEditorUndoRedoActionFailed(val errorMessage: String) : Exception(errorMessage)

/**
 * Selects the row [index] of the editor, or nothing for null.
 */
fun FitEditorUndoRedoContext.selectIndex(index: Int?) {
    /**
     * If the context has no selection model, both branches do nothing.
     */
    if (index == null) selectionModel?.clearSelection() else selectionModel?.selectIndex(index)
}

/**
 * What the editor keeps of a fit while the program runs, also when another fit is shown: its undo
 * queue, selection and module groups.
 */
class FitEditorFitSavedState(fit: Fit) {
    /**
     * Set by a composed FitEditor and read by the queue each time it needs a context; it is null
     * until an editor sets it.
     */
    val undoRedoQueueContext = AtomicReference<FitEditorUndoRedoContext?>()
    /**
     * Property initializers run in order, so moduleSlotGroupsState must exist before the selection
     * model that is built over it.
     */
    val moduleSlotGroupsState = ModuleSlotGroupsState(fit)
    val selectionModel = SlotSelectionModel(fit, moduleSlotGroupsState)
    /**
     * The selected index is passed as a property reference rather than a value, so the queue can
     * read the current selection whenever it uses it.
     */
    private val undoRedoQueueImpl = FitEditorUndoRedoQueueImpl(
        selectionModel::selectedIndex,
        UndoRedoQueue { undoRedoQueueContext.get() ?: error("The fit is not being edited") },
    )
    val undoRedoQueue: FitEditorUndoRedoQueue get() = undoRedoQueueImpl

    /**
     * runBlocking makes undo and redo synchronous: the calling thread waits until the step
     * finishes, so key handlers and menu items can call this directly.
     */
    fun undoOrRedo(redo: Boolean) = runBlocking { with(undoRedoQueueImpl.delegate) { if (redo) redo() else undo() } }
}

/**
 * One saved state per Fit key, created on the first request and reused afterwards. As with any
 * WeakHashMap, the keys are held weakly.
 */
private val savedStateByFit = WeakHashMap<Fit, FitEditorFitSavedState>()

/**
 * The editor's saved state of [fit], also for windows that edit the fit outside the editor.
 */
fun fitEditorSavedState(fit: Fit): FitEditorFitSavedState = savedStateByFit.getOrPut(fit) { FitEditorFitSavedState(fit) }

/**
 * These two locals throw when read outside FitEditor's provider. The selection model instead
 * defaults to null, so a row read outside an editor just sees no selection.
 */
val LocalFit = staticCompositionLocalOf<Fit> { error("No fit provided") }

val LocalFitEditorUndoRedoQueue = staticCompositionLocalOf<FitEditorUndoRedoQueue> { error("No undo/redo queue provided") }

internal val LocalSlotSelectionModel = staticCompositionLocalOf<SlotSelectionModel?> { null }

/**
 * The widths of the editor's columns: state, icon, name (three columns), resources and effect.
 */
private val FitEditorColumnWidths = listOf(24.dp, 30.dp, Dp.Unspecified, 48.dp, 48.dp, 110.dp, 200.dp)

/**
 * The editor of the fit: its sections, a menu of skill sets and one of actions, and the fit's
 * warnings. Every edit is saved, and can be undone.
 */
@Composable
fun FitEditor(fitHandle: FitHandle, modifier: Modifier = Modifier) {
    // Nothing is drawn until the engine fit loads, and a new handle restarts the load.
    val fit = produceState<Fit?>(null, fitHandle) { value = IxlavikContext.fits.engineFitOf(fitHandle) }.value ?: return
    // remember(fit) ties the lookup to the Fit instance, so another fit gets its own undo history
    // and selection.
    val savedState = remember(fit) { fitEditorSavedState(fit) }
    val selectionModel = savedState.selectionModel
    val dialogs = LocalStandardDialogs.current
    // Rebuilt when the saved state or the dialogs change, so failed steps are reported through the
    // dialogs of the window now showing this editor.
    val undoRedoContext = remember(savedState, dialogs) {
        FitEditorUndoRedoContext(fit, selectionModel, savedState.moduleSlotGroupsState, dialogs::showErrorDialog)
    }
    // Publishes the context so the saved state's undo queue can run. The returned disposable runs
    // when a key changes or the editor leaves composition.
    DisposableEffect(savedState, undoRedoContext) {
        savedState.undoRedoQueueContext.set(undoRedoContext)
        UndoRedoContextDisposable(savedState, undoRedoContext)
    }
    // Reruns whenever fit.changeKey changes, letting the selection model react to a changed slot
    // layout.
    LaunchedEffect(fit.changeKey) { selectionModel.onSlotLayoutChanged() }

    // Maps the arrow, page and home/end keys to selection moves; the map is rebuilt only when the
    // selection model changes.
    val navigation = remember(selectionModel) {
        mapOf(
            Key.DirectionUp to MoveSelectionPrevious(selectionModel),
            Key.DirectionDown to MoveSelectionNext(selectionModel),
            Key.PageUp to MoveSelectionPreviousSection(selectionModel),
            Key.PageDown to MoveSelectionNextSection(selectionModel),
            Key.MoveHome to MoveSelectionFirst(selectionModel),
            Key.MoveEnd to MoveSelectionLast(selectionModel),
        )
    }
    CompositionLocalProvider(
        LocalFit provides fit,
        LocalFitEditorUndoRedoQueue provides savedState.undoRedoQueue,
        LocalSlotSelectionModel provides selectionModel,
    ) {
        Column(modifier.testTag(TestTags.FitEditor.root)) {
            FitEditorHeader(fitHandle, fit, savedState)
            Box(Modifier.weight(1f)) {
                SimpleGrid(
                    columnWidths = FitEditorColumnWidths,
                    modifier = Modifier
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState())
                        .focusWhenClicked()
                        .onKeyEvent { event ->
                            if (event.type != KeyEventType.KeyDown) return@onKeyEvent false
                            // Only key-down events get this far. The branches are tried in order
                            // (undo, redo, navigation), and an unhandled key returns false so that
                            // parent handlers still receive it.
                            when {
                                FitEditorKeyShortcuts.undo.matches(event) -> savedState.undoOrRedo(redo = false)
                                FitEditorKeyShortcuts.redo.any { it.matches(event) } -> savedState.undoOrRedo(redo = true)
                                // Navigation applies only when the event matches a matcher with no
                                // modifiers set and the key is in the navigation map.
                                KeyboardModifierMatcher().matches(event) && event.key in navigation -> {
                                    // With nothing selected, every navigation key selects the
                                    // first row instead of its usual move; for example, PageDown
                                    // with no selection goes to row 0.
                                    val move = if (selectionModel.selectedIndex == null) MoveSelectionFirst(selectionModel) else navigation.getValue(event.key)
                                    move()
                                }
                                else -> return@onKeyEvent false
                            }
                            // Reaching here means a branch handled the event, so the event is
                            // consumed.
                            true
                        },
                    rowModifier = Modifier.padding(horizontal = IxlavikTheme.spacing.xxsmall),
                    selectionModel = selectionModel,
                ) {
                    FitEditorSections(fit, savedState.moduleSlotGroupsState)
                }
            }
        }
    }
}

/**
 * The sections in the order [SlotSelectionModel] has them; each returns the number of rows it took.
 */
@Composable
private fun GridScope.FitEditorSections(fit: Fit, moduleSlotGroups: ModuleSlotGroupsState) {
    // rowIndex adds up the rows each section used, so each section starts right after the previous
    // one. If tactical mode uses 2 rows and subsystems 0, the first module rack starts at row 2.
    // The second argument is true only for the section that starts at row 0.
    var rowIndex = 0
    rowIndex += TacticalModeSection(rowIndex, rowIndex == 0, fit)
    rowIndex += SubsystemsSection(rowIndex, rowIndex == 0, fit)
    // One section for each rack in MODULE_RACK_ORDER, each given its rack index.
    for (rackIndex in MODULE_RACK_ORDER.indices)
        rowIndex += ModuleRackSection(rowIndex, rowIndex == 0, fit, rackIndex, moduleSlotGroups)
    rowIndex += DronesSection(rowIndex, rowIndex == 0, fit)
    rowIndex += ImplantsSection(rowIndex, rowIndex == 0, fit)
    rowIndex += BoostersSection(rowIndex, rowIndex == 0, fit)
    rowIndex += CargoholdSection(rowIndex, rowIndex == 0, fit)
    rowIndex += CommandEffectsSection(rowIndex, rowIndex == 0, fit)
    rowIndex += HostileEffectsSection(rowIndex, rowIndex == 0, fit)
    rowIndex += FriendlyEffectsSection(rowIndex, rowIndex == 0, fit)
    // The last section's row count is not needed, so it is discarded.
    EnvironmentsSection(rowIndex, rowIndex == 0, fit)
}

/**
 * Row [rowIndex] of the editor; its [ixlavik.ui.widgets.SlotRow] takes the focus when the row is
 * selected, so that its shortcuts follow the keyboard navigation.
 */
@Composable
internal fun GridScope.inEditorRow(rowIndex: Int, content: @Composable GridScope.() -> Unit) {
    // Remembered per row, so the same requester stays attached across recompositions.
    val focusRequester = remember { FocusRequester() }
    val selected = LocalSlotSelectionModel.current?.selectedIndex == rowIndex
    // Focus is requested when the row becomes selected. runCatching swallows the exception
    // requestFocus throws if the requester is not attached yet.
    LaunchedEffect(selected) {
        if (selected) runCatching { focusRequester.requestFocus() }
    }
    // The modifier reaches the row's SlotRow through LocalSlotRowModifier, and attaches the
    // requester there.
    CompositionLocalProvider(LocalSlotRowModifier provides Modifier.focusRequester(focusRequester)) {
        inRow(rowIndex, content)
    }
}

@Composable
private fun FitEditorHeader(fitHandle: FitHandle, fit: Fit, savedState: FitEditorFitSavedState) {
    val windowManager = LocalIxlavikWindowManager.current
    // Local flag; while it is set, the pack-for-battle dialog is composed below the header row.
    var showPackForBattleDialog by remember { mutableStateOf(false) }
    Row(
        Modifier.fillMaxWidth().padding(IxlavikTheme.spacing.xsmall),
        horizontalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.small),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        TypeIconCellContent(fit.ship)
        // Shows the fit name and the ship type's name, and takes whatever width the icons and
        // menus leave.
        Text("${fitHandle.name} (${fit.ship.type.name})", Modifier.weight(1f), style = IxlavikTheme.textStyles.mediumHeading)
        FitAnalysisIcon(fit)
        SkillSetMenuButton(fitHandle, savedState.undoRedoQueue)
        IconMenuButton(Modifier.testTag(TestTags.FitEditor.actionsMenu), contentDescription = "Fit actions") { closeMenu ->
            MenuItem("Undo", displayedKeyShortcut = FitEditorKeyShortcuts.undo, keyShortcutDescriptorWidth = IxlavikTheme.sizes.menuItemKeyShortcutWidthMedium, onCloseMenu = closeMenu) { savedState.undoOrRedo(redo = false) }
            MenuItem("Redo", displayedKeyShortcut = FitEditorKeyShortcuts.redo.first(), keyShortcutDescriptorWidth = IxlavikTheme.sizes.menuItemKeyShortcutWidthMedium, onCloseMenu = closeMenu) { savedState.undoOrRedo(redo = true) }
            MenuItem("Show Ship Info", icon = { Icons.Info() }, onCloseMenu = closeMenu) { windowManager.showItemInfoWindow(fit.ship) }
            MenuItem("Pack for Battle…", icon = { Icons.PackForBattle() }, onCloseMenu = closeMenu) { showPackForBattleDialog = true }
            MenuItem("Optimize Fit…", icon = { Icons.OptimizeFit() }, onCloseMenu = closeMenu) { windowManager.showFitOptimizerWindow(fitHandle) }
            MenuItem("Show Graphs", icon = { Icons.Graphs() }, onCloseMenu = closeMenu) { windowManager.showGraphsWindow(GraphsWindowPane.Damage, fitHandle) }
        }
    }
    if (showPackForBattleDialog) {
        PackForBattleDialog(
            fit = fit,
            onDismiss = { showPackForBattleDialog = false },
            onPack = { items, overrideTotalAmountToCharges ->
                savedState.undoRedoQueue.performAndAppendComposite {
                    for ((itemType, amount) in items) {
                        // Targets the last cargo entry of the same type. With none, a new entry is
                        // added; otherwise its amount is set to the packed amount (override) or to
                        // the existing plus packed amount. For example, 500 in cargo and 1000
                        // packed gives 1000 with override and 1500 without.
                        val index = fit.cargohold.contents.indexOfLast { it.type == itemType }
                        val action = if (index == -1) addCargoItemAction(fit, itemType, amount)
                            else setCargoAmountAction(fit, index, if (overrideTotalAmountToCharges) amount else fit.cargohold.contents[index].amount + amount)
                        // A null action adds no step.
                        action?.let { performAndAddStep(it) }
                    }
                }
            },
        )
    }
}

/**
 * The skill sets a fit can use, as the skill set menu lists them.
 */
sealed class SkillSetDropdownItem {
    data object Separator : SkillSetDropdownItem()

    data object ManageSkillSets : SkillSetDropdownItem() {
        override fun toString() = "Manage Skill Sets…"
    }

    /**
     * A skill set; null for the default one.
     */
    class SkillSetItem(private val skillSetHandle: SkillSetHandle?, private val title: String) : SkillSetDropdownItem() {
        override fun toString() = title

        /**
         * Returns without adding a step if the fit already uses this skill set. Otherwise it
         * appends a step that sets the set and, on undo, restores the previous handle, where null
         * is the default.
         */
        suspend fun applySkillSetItem(undoRedoQueue: FitEditorUndoRedoQueue, fitHandle: FitHandle) {
            val prevHandle = IxlavikContext.skillSets.skillSetHandleOfFit(fitHandle)
            if (prevHandle == skillSetHandle) return
            undoRedoQueue.performAndAppend(object : PlainUndoRedoAction() {
                // setSkillSet takes a list of fit handles; this passes only this fit.
                override suspend fun plainPerform() = IxlavikContext.fits.setSkillSet(listOf(fitHandle), skillSetHandle)

                override suspend fun plainRevert() = IxlavikContext.fits.setSkillSet(listOf(fitHandle), prevHandle)
            })
        }
    }
}

@Composable
private fun SkillSetMenuButton(fitHandle: FitHandle, undoRedoQueue: FitEditorUndoRedoQueue) {
    val skillSets = IxlavikContext.skillSets
    // Resolved from the stored fit's skill set id. A missing stored fit, a missing id or an
    // unknown id all yield null, which is shown as the default.
    val current = fitHandle.storedFit?.skillSetId?.let(skillSets::handleByIdOrNull)
    // The current entry's title gets a check mark, and the default's title names the default skill
    // set; if the default is current and named Basic, it reads "✓ Default (Basic)".
    fun SkillSetHandle?.title() = (this?.name ?: "Default (${skillSets.default.name})").let { if (this == current) "✓ $it" else it }
    // rememberUpdatedState keeps one State object and replaces its value with the freshly built
    // list on each recomposition, so the menu reads the latest titles.
    val items = rememberUpdatedState(buildList {
        add(SkillSetDropdownItem.SkillSetItem(null, null.title()))
        (skillSets.builtInHandles + skillSets.userHandles).mapTo(this) { SkillSetDropdownItem.SkillSetItem(it, it.title()) }
        add(SkillSetDropdownItem.Separator)
        add(SkillSetDropdownItem.ManageSkillSets)
    })
    // Passed to SkillSetMenuContent; rememberCoroutineScope cancels it when this button leaves
    // composition.
    val coroutineScope = rememberCoroutineScope()
    val windowManager = LocalIxlavikWindowManager.current
    MenuButton(
        Modifier.testTag(TestTags.FitEditor.skillSetMenu),
        content = { openMenu -> ClickableText(current?.name ?: "Default Skills", onClick = openMenu) },
    ) { closeMenu ->
        SkillSetMenuContent({ if (!it) closeMenu() }, coroutineScope, undoRedoQueue, fitHandle, windowManager, items)(this)
    }
}
