/*
 * Shows and edits the remote effects on a fit. These are command, hostile and friendly effects
 * from other fits, plus effects from a single module or drone group held in an auxiliary fit.
 * RemoteEffectsSection lays out one grid section per kind, and every edit goes through
 * RemoteEffectFitActions. There the current effects become RemoteEffectSpec values, a block
 * changes that list, and setEffects removes every effect of the kind and adds them back from it.
 * The resulting action is performed and appended to the fit editor's undo/redo queue. New effects
 * come from a RemoteEffectSelection picked or pasted in the section's empty row.
 */
package ixlavik.ui.fiteditor

import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import compose.widgets.GridScope
import eve.data.ChargeType
import eve.data.DroneType
import eve.data.EveData
import eve.data.EveItemType
import eve.data.ModuleType
import ixlavik.FitHandle
import ixlavik.IxlavikContext
import ixlavik.LocalIxlavikWindowManager
import ixlavik.fitting.EveItem
import ixlavik.fitting.Fit
import ixlavik.fitting.FittingEngine
import ixlavik.fitting.Module
import ixlavik.fitting.RemoteEffect
import ixlavik.ui.Icons
import ixlavik.ui.LocalFitOpener
import ixlavik.ui.fiteditor.effectcolumn.displayedChargeEffect
import ixlavik.ui.fiteditor.effectcolumn.displayedDroneGroupEffect
import ixlavik.ui.fiteditor.effectcolumn.displayedModuleEffect
import ixlavik.ui.fiteditor.effectcolumn.displayedRemoteEffect
import ixlavik.ui.widgets.SlotRow
import ixlavik.utils.AutoSuggest
import kotlinx.coroutines.runBlocking

/**
 * What is picked to affect a fit: another fit, or a single module or drone group.
 */
sealed interface RemoteEffectSelection {
    /**
     * Another fit, by its handle; addEffectAction turns it into the engine fit.
     */
    class Fit(val fitHandle: FitHandle) : RemoteEffectSelection

    class Module(val moduleType: ModuleType) : RemoteEffectSelection

    /**
     * A drone group of amount drones; it is added active.
     */
    class Drone(val droneType: DroneType, val amount: Int) : RemoteEffectSelection
}

/**
 * The editor of a remote effects section's empty row, where a new effect is picked.
 */
interface EditedRemoteEffectRow<T : RemoteEffectSelection> {
    /**
     * The section passes callbacks that close the row's editor and then add the pick, or only
     * close it.
     */
    @Composable
    fun content(
        scope: GridScope.GridRowScope,
        onRemoteEffectSelected: (T) -> Unit,
        onEditingCancelled: () -> Unit
    )
}

/**
 * A remote effect, to put it back: by another fit, or by a module or drone group of its own.
 */
internal sealed interface RemoteEffectSpec {
    /**
     * The source fit itself is kept, so putting the effect back links the same fit again.
     */
    data class ByFit(val source: Fit) : RemoteEffectSpec

    /**
     * Charge is null when the module has none loaded.
     */
    data class ByModule(val type: ModuleType, val state: Module.State, val charge: ChargeType?) : RemoteEffectSpec

    data class ByDrones(val type: DroneType, val amount: Int, val active: Boolean) : RemoteEffectSpec
}

/**
 * Turns an effect into a spec that setEffects can rebuild; module and drone specs copy state,
 * charge, amount and activity from the auxiliary fit's only item.
 */
private fun RemoteEffect.spec(): RemoteEffectSpec = when {
    !isByAuxiliaryFit -> RemoteEffectSpec.ByFit(source)
    // An auxiliary fit holds exactly one module or one drone group; single() throws if it holds
    // more or none, and modules are checked first.
    source.modules.all.isNotEmpty() -> source.modules.all.single().let { RemoteEffectSpec.ByModule(it.type, it.state, it.loadedCharge?.type) }
    else -> source.drones.all.single().let { RemoteEffectSpec.ByDrones(it.type, it.amount, it.active) }
}

/**
 * The effects of one kind on a fit ([effects]: command, hostile or friendly), and their edits.
 *
 * @param isHostile null for command effects.
 * @param selectionFromClipboardText what a paste into the section's empty row adds; null if nothing.
 */
open class RemoteEffectFitActions<T : RemoteEffectSelection>(
    private val isHostile: Boolean?,
    val effects: (Fit) -> List<RemoteEffect>,
    val selectionFromClipboardText: ((EveData, String) -> T?)? = null,
) {
    /**
     * Replaces every effect of this kind with the specs, in their order. Module and drone specs
     * need a non-null isHostile, so they are only set on hostile or friendly sections.
     */
    private fun FittingEngine.ModificationScope.setEffects(fit: Fit, specs: List<RemoteEffectSpec>) {
        // Removing all effects first keeps the result exactly the spec list, with no duplicates of
        // effects that stay.
        effects(fit).forEach { remove(it) }
        for (spec in specs) when (spec) {
            is RemoteEffectSpec.ByFit -> when (isHostile) {
                null -> addCommandEffect(fit, spec.source)
                true -> addHostileEffect(fit, spec.source)
                false -> addFriendlyEffect(fit, spec.source)
            }
            is RemoteEffectSpec.ByModule -> addModuleEffect(fit, spec.type, isHostile!!).source.modules.all.single().let { module ->
                spec.charge?.let { setCharge(module, it) }
                // The state is set after the charge is loaded into the new module.
                setState(module, spec.state)
            }
            is RemoteEffectSpec.ByDrones -> setActive(addDroneEffect(fit, spec.type, spec.amount, isHostile!!).source.drones.all.single(), spec.active)
        }
    }

    /**
     * The edit block works on a plain list of specs from the current effects; setEffects applies
     * the resulting list.
     */
    internal fun editAction(fit: Fit, edit: MutableList<RemoteEffectSpec>.() -> Unit) =
        listEditAction(effects(fit).map { it.spec() }, { setEffects(fit, it) }, edit)

    /**
     * Adds the effect of the selection; a fit can't affect itself, nor another fit twice.
     */
    suspend fun addEffectAction(fit: Fit, selection: T): FitEditingAction? {
        // A fit is rejected (null, no action) when it is the edited fit itself or already the
        // source of an effect of this kind; modules start active with the charge preloadedCharge
        // picks.
        val spec = when (val picked = selection as RemoteEffectSelection) {
            is RemoteEffectSelection.Fit -> IxlavikContext.fits.engineFitOf(picked.fitHandle)
                .takeIf { source -> source != fit && effects(fit).none { it.source == source } }
                ?.let { RemoteEffectSpec.ByFit(it) } ?: return null
            is RemoteEffectSelection.Module -> RemoteEffectSpec.ByModule(picked.moduleType, Module.State.ACTIVE, preloadedCharge(fit, picked.moduleType))
            is RemoteEffectSelection.Drone -> RemoteEffectSpec.ByDrones(picked.droneType, picked.amount, true)
        }
        // The new spec goes last, so the new effect is listed after the existing ones.
        return editAction(fit) { add(spec) }
    }
}

/**
 * Command effects only take fit selections and no clipboard paste, so addEffectAction only adds
 * ByFit specs here.
 */
object CommandEffectFitActions : RemoteEffectFitActions<RemoteEffectSelection.Fit>(null, Fit::commandEffects)

/**
 * A fit selection shows its ship type, looked up by the handle's ship type id.
 */
private fun RemoteEffectSelection.itemType(): EveItemType = when (this) {
    is RemoteEffectSelection.Fit -> IxlavikContext.eveData.shipType(fitHandle.shipTypeId)
    is RemoteEffectSelection.Module -> moduleType
    is RemoteEffectSelection.Drone -> droneType
}

/**
 * For example, a selection of 5 of a drone type reads "5× " followed by the drone's name.
 */
private fun RemoteEffectSelection.displayName(): String = when (this) {
    is RemoteEffectSelection.Fit -> "${fitHandle.name} (${itemType().name})"
    is RemoteEffectSelection.Module -> moduleType.name
    is RemoteEffectSelection.Drone -> "$amount× ${droneType.name}"
}

@Composable
fun <T : RemoteEffectSelection> GridScope.GridRowScope.RemoteEffectSelectorRow(
    placeholderText: String,
    autoSuggest: AutoSuggest<T>,
    onRemoteEffectSelected: (T) -> Unit,
    onEditingCancelled: () -> Unit,
) = ItemSelectorRow(
    onItemSelected = onRemoteEffectSelected,
    onEditingCancelled = onEditingCancelled,
    autoSuggest = autoSuggest,
    itemLabel = { it.displayName() },
    suggestedItemContent = { selection, _ -> DefaultSuggestedEveItemTypeIcon(selection.itemType()) },
    placeholderText = placeholderText,
)

/**
 * The title row; for each effect a row of the other fit (none for an effect of a single module or
 * drone group), a row for each of its modules that affect the fit (and one for each one's charge)
 * and a row for each of its drone groups that do; then the empty row where effects are added. The
 * effects of single modules and drone groups are edited here; those of fits, in their own editor.
 */
@Composable
fun <T : RemoteEffectSelection> GridScope.RemoteEffectsSection(
    firstRowIndex: Int,
    isFirst: Boolean,
    fit: Fit,
    remoteEffects: List<RemoteEffect>,
    title: AnnotatedString,
    actions: RemoteEffectFitActions<T>,
    effectRowTag: (Int) -> String,
    moduleAffectingRowTag: (Int, Int) -> String,
    moduleAffectingChargeRowTag: (Int, Int) -> String,
    droneAffectingRowTag: ((Int, Int) -> String)?,
    moduleEffectRowTag: ((Int) -> String)?,
    moduleEffectChargeRowTag: ((Int) -> String)?,
    droneEffectRowTag: ((Int) -> String)?,
    emptyLabel: String,
    emptyTestTag: String,
    emptyRowId: Any,
    editedEffectRow: EditedRemoteEffectRow<T>,
): Int {
    val undoRedoQueue = LocalFitEditorUndoRedoQueue.current
    val clipboardManager = LocalClipboardManager.current
    val windowManager = LocalIxlavikWindowManager.current
    val fitOpener = LocalFitOpener.current
    // editAction may give null, in which case nothing is performed or recorded.
    fun edit(block: MutableList<RemoteEffectSpec>.() -> Unit) {
        actions.editAction(fit, block)?.let { undoRedoQueue.performAndAppend(it) }
    }
    fun add(selection: T) {
        // add is called from plain callbacks, so runBlocking blocks until the suspending
        // addEffectAction finishes, including loading the selected fit.
        runBlocking { actions.addEffectAction(fit, selection) }?.let { undoRedoQueue.performAndAppend(it) }
    }

    SectionTitleRow(firstRowIndex, isFirst, title)
    // Row indices follow on from the title row; each inEditorRow call below advances the counter
    // by one.
    var rowIndex = firstRowIndex + 1
    // Keying by the effect keeps remembered state, such as a charge grouping, with its effect when
    // effects are added or removed.
    remoteEffects.forEachIndexed { effectIndex, effect ->
        key(effect) {
            // The index refers to the spec list built from effects(fit), so remoteEffects must
            // list the effects in that same order.
            val remove = SlotContextAction.clear { edit { removeAt(effectIndex) } }
            val aux = effect.isByAuxiliaryFit
            // Replaces only this effect's spec, leaving the others and their order unchanged.
            fun editSpec(block: (RemoteEffectSpec) -> RemoteEffectSpec) = edit { this[effectIndex] = block(this[effectIndex]) }
            // An auxiliary fit gets no row of its own; its single module or drone group is shown
            // directly.
            if (!aux) inEditorRow(rowIndex++) {
                val fitHandle = IxlavikContext.fits.handleOf(effect.source)
                SlotRow(Modifier.testTag(effectRowTag(effectIndex)), actions = listOf(SlotContextAction.openFit(fitOpener, fitHandle), SlotContextAction.Separator, remove), editedContent = NotEditable) {
                    ItemSlotContent(effect.source.ship.type, "${fitHandle.name} (${effect.source.ship.type.name})")
                    TextAndTooltipCell(displayedRemoteEffect(fit, effect), cellIndex = 6)
                }
            }
            // An auxiliary effect has one module, so its tag needs only the effect index and may
            // be null.
            effect.affectingModules.forEachIndexed { moduleIndex, module ->
                val moduleTag = if (aux) moduleEffectRowTag?.invoke(effectIndex) else moduleAffectingRowTag(effectIndex, moduleIndex)
                // Any state at or above ACTIVE goes to ONLINE, any below it to ACTIVE. The cast
                // holds because this lambda is used only for auxiliary effects with a module,
                // whose spec is ByModule.
                val toggleState = {
                    editSpec { (it as RemoteEffectSpec.ByModule).let { spec -> spec.copy(state = if (spec.state >= Module.State.ACTIVE) Module.State.ONLINE else Module.State.ACTIVE) } }
                }
                inEditorRow(rowIndex++) {
                    // Only auxiliary modules get a clickable state icon, remove and toggle
                    // actions; a module of another fit is edited in that fit's own editor.
                    RemoteItemRow(moduleTag, module, { Icons.ModuleState(module.state, it) }, toggleState.takeIf { aux }, listOfNotNull(remove.takeIf { aux }, SlotContextAction.togglePrimaryState(toggleState).takeIf { aux })) {
                        TextAndTooltipCell(displayedModuleEffect(fit, module), cellIndex = 6)
                    }
                }
                // The charge row exists only for modules that can load charges, so the row count
                // depends on this check.
                if (module.canLoadCharges) inEditorRow(rowIndex++) {
                    val chargeTag = if (aux) moduleEffectChargeRowTag?.invoke(effectIndex) else moduleAffectingChargeRowTag(effectIndex, moduleIndex)
                    val charge = module.loadedCharge
                    // The grouping is recomputed only when the module type changes.
                    val grouping = remember(module.type) { chargeGrouping(module.type) }
                    // Only an auxiliary module's charge can be changed here; otherwise the row is
                    // not editable.
                    SlotRow(
                        Modifier.testTag(chargeTag.orEmpty()),
                        actions = listOfNotNull(charge?.let { SlotContextAction.showInfo(windowManager, it) }),
                        editedContent = { onEditingCompleted ->
                            if (aux) ChargeSelector(module.type, grouping, { chargeType ->
                                onEditingCompleted()
                                editSpec { (it as RemoteEffectSpec.ByModule).copy(charge = chargeType) }
                            }, onEditingCompleted)
                            else NotEditable(onEditingCompleted)
                        },
                    ) {
                        // Without a charge, one message spans cells 2 to 4 in place of the item
                        // and effect.
                        if (charge == null) cell(2, colSpan = 3) { androidx.compose.material.Text("No charge") }
                        else {
                            ItemSlotContent(charge.type, charge.name)
                            TextAndTooltipCell(displayedChargeEffect(fit, charge), cellIndex = 6)
                        }
                    }
                }
            }
            effect.affectingDrones.forEachIndexed { droneIndex, droneGroup ->
                val droneTag = if (aux) droneEffectRowTag?.invoke(effectIndex) else droneAffectingRowTag?.invoke(effectIndex, droneIndex)
                // The amount never drops below 1; for example, amount 1 with -1 stays 1, and
                // remove-one is disabled at 1 anyway.
                fun addAmount(amount: Int) = editSpec { (it as RemoteEffectSpec.ByDrones).let { spec -> spec.copy(amount = (spec.amount + amount).coerceAtLeast(1)) } }
                val toggleActive = { editSpec { (it as RemoteEffectSpec.ByDrones).let { spec -> spec.copy(active = !spec.active) } } }
                inEditorRow(rowIndex++) {
                    // Drone groups of another fit only get the show-info action.
                    RemoteItemRow(
                        droneTag, droneGroup, { Icons.DroneGroupState(droneGroup.active, it) }, toggleActive.takeIf { aux },
                        if (!aux) emptyList() else listOf(
                            remove,
                            SlotContextAction.addOneItem(::addAmount),
                            SlotContextAction.removeOneItem(::addAmount, enabled = droneGroup.amount > 1, showInContextMenu = true),
                            SlotContextAction.toggleEnabledState(toggleActive),
                        ),
                        name = "${droneGroup.amount}× ${droneGroup.name}",
                    ) {
                        TextAndTooltipCell(displayedDroneGroupEffect(fit, droneGroup), cellIndex = 6)
                    }
                }
            }
        }
    }
    // The empty row always comes last, after every effect's rows.
    inEditorRow(rowIndex++) {
        key(emptyRowId) {
            // Pasting is offered only when the section can turn clipboard text into a selection.
            val paste = actions.selectionFromClipboardText?.let { SlotContextAction.pasteFromClipboard(clipboardManager, it, ::add) }
            EmptySlotRow(emptyLabel, emptyTestTag, listOfNotNull(paste)) { onEditingCompleted ->
                editedEffectRow.content(this, {
                    // The editor is closed before adding, so the row is back to empty when the new
                    // effect appears.
                    onEditingCompleted()
                    add(it)
                }, onEditingCompleted)
            }
        }
    }
    // The count includes the title and empty rows. For example, one fit effect with two modules,
    // one of which takes charges, and one drone group gives 1 + 1 + 2 + 1 + 1 + 1 = 7.
    return rowIndex - firstRowIndex
}

/**
 * A row of a module or drone group of another fit that affects the fit; [onStateClicked] is null
 * where the row can't change its state.
 */
@Composable
private fun GridScope.RemoteItemRow(
    testTag: String?,
    item: EveItem<*>,
    stateIcon: @Composable (Modifier) -> Unit,
    onStateClicked: (() -> Unit)?,
    actions: List<SlotContextAction>,
    name: String = item.name,
    effectCell: @Composable GridScope.GridRowScope.() -> Unit,
) {
    val windowManager = LocalIxlavikWindowManager.current
    // Show-info and a separator always come first, followed by the caller's actions.
    SlotRow(
        Modifier.testTag(testTag.orEmpty()),
        actions = listOf(SlotContextAction.showInfo(windowManager, item), SlotContextAction.Separator) + actions,
        editedContent = NotEditable,
    ) {
        // Without a click handler the state icon does nothing when clicked.
        ItemSlotContent(item.type, name, stateIcon, onStateClicked ?: {})
        effectCell()
    }
}
