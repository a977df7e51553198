/*
 * Lays out the module racks of the fit editor grid. For each rack, it shows one row per slot group
 * and a charge row under every group whose first module can load charges. ModuleSlotGroupsState
 * derives the rows from the user's groupings and the fit's current modules. A grouping stays
 * stored even after its modules stop being alike, and it applies again once they match. Each edit
 * (fitting, clearing, moving, state, charge, spool-up, mutation) builds a do/undo pair from
 * snapshots taken before the change and hands it to the undo/redo queue. A builder that finds
 * nothing to change returns null, so the queue gets no empty step.
 */
package ixlavik.ui.fiteditor

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.onClick
import androidx.compose.material.DropdownMenu
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Stable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.isAltPressed
import androidx.compose.ui.input.pointer.isShiftPressed
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import compose.input.onMousePress
import compose.utils.tooltip
import compose.widgets.DropdownField
import compose.widgets.GridScope
import eve.data.Attribute
import eve.data.ChargeType
import eve.data.ModuleSlot
import eve.data.ModuleSlotType
import eve.data.ModuleType
import eve.data.toDecimalWithSignificantDigitsAtMost
import ixlavik.IxlavikContext
import ixlavik.LocalIxlavikWindowManager
import ixlavik.TestTags
import ixlavik.fitting.Fit
import ixlavik.fitting.FittingEngine
import ixlavik.fitting.ItemResource
import ixlavik.fitting.Module
import ixlavik.fitting.maxLoadedChargeAmount
import ixlavik.ui.Icons
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.fiteditor.effectcolumn.displayedChargeEffect
import ixlavik.ui.fiteditor.effectcolumn.displayedModuleEffect
import ixlavik.ui.widgets.AttributeMutationSlider
import ixlavik.ui.widgets.InnerDialog
import ixlavik.ui.widgets.LocalStandardDialogs
import ixlavik.ui.widgets.SlotRow
import ixlavik.utils.AutoSuggest
import ixlavik.utils.filterResults
import ixlavik.utils.onEmptyQueryReturn
import ixlavik.utils.shouldNotAutoActivate
import java.util.Objects

/**
 * The position of a slot type in this list is the rack index that ModuleSlotGroupsState and
 * RackTitles use.
 */
val MODULE_RACK_ORDER = listOf(ModuleSlotType.HIGH, ModuleSlotType.MEDIUM, ModuleSlotType.LOW, ModuleSlotType.RIG)

/**
 * Matched to MODULE_RACK_ORDER by position. The empty-slot label drops the trailing "s", so "High
 * Slots" becomes "High Slot".
 */
private val RackTitles = listOf("High Slots", "Medium Slots", "Low Slots", "Rig Slots")

/**
 * A row of a module rack: one slot, or several slots of like modules edited together.
 */
sealed class ModuleSlotGroup(val fit: Fit, val slotType: ModuleSlotType, val slotIndices: List<Int>) {
    // Recomputed on every read, so it always follows the fit rather than a cached copy.
    val slots: List<ModuleSlot> get() = slotIndices.map { ModuleSlot(slotType, it) }
    // Same order and length as slotIndices, with null for an empty slot.
    val modules: List<Module?> get() = slots.map(fit.modules::inSlot)
    // The module in the first slot stands for the whole group; it is null when that slot is empty.
    // Groups are only formed over slots holding the same type, so it shows the type of every
    // member.
    val repModule: Module? get() = fit.modules.inSlot(slots.first())
    // Decides whether ModuleRackSection adds a charge row under this group.
    val hasChargeSlot: Boolean get() = repModule?.canLoadCharges == true

    // Value equality lets a group rebuilt by derivedStateOf match the previous one in key() and
    // remember(). Because the class is compared, SingleModuleSlot(fit, HIGH, 2) never equals a
    // MultiModuleSlot over the single index 2.
    override fun equals(other: Any?) = other is ModuleSlotGroup && other.javaClass == javaClass &&
        other.fit == fit && other.slotType == slotType && other.slotIndices == slotIndices

    // Hashes the same fields equals compares, except the class, which keeps equal objects on equal
    // hashes.
    override fun hashCode() = Objects.hash(fit, slotType, slotIndices)

    // The slot type followed by the index list, e.g. the type then [1, 3].
    override fun toString() = "$slotType$slotIndices"
}

class SingleModuleSlot(fit: Fit, slotType: ModuleSlotType, slotIndex: Int) : ModuleSlotGroup(fit, slotType, listOf(slotIndex))

class MultiModuleSlot(fit: Fit, slotType: ModuleSlotType, slotIndices: List<Int>) : ModuleSlotGroup(fit, slotType, slotIndices)

/**
 * The rows of each rack, by its index in [MODULE_RACK_ORDER]: a group for the like modules the
 * user grouped, and a single slot for each other slot. A group falls apart when its modules are no
 * longer alike.
 */
@Stable
class ModuleSlotGroupsState(private val fit: Fit) {
    /**
     * Groupings the user asked for, per slot type, as ascending slot indices. Entries are never
     * dropped when the fit changes; groupsInRack just ignores ones that no longer hold like
     * modules. Being snapshot state, changes here re-run the derived rack lists.
     */
    private val groupedSlotIndices = mutableStateListOf<Pair<ModuleSlotType, List<Int>>>()

    /**
     * One derived list per rack, in MODULE_RACK_ORDER, recomputed only when state read inside
     * groupsInRack changes.
     */
    private val groupsByRack = MODULE_RACK_ORDER.map { slotType -> derivedStateOf { groupsInRack(slotType) } }

    /**
     * rackIndex is a position in MODULE_RACK_ORDER; any other value fails on the list lookup.
     */
    operator fun get(rackIndex: Int): List<ModuleSlotGroup> = groupsByRack[rackIndex].value

    private fun groupsInRack(slotType: ModuleSlotType): List<ModuleSlotGroup> {
        val slots = fit.modules.slotsInRack(slotType)
        // A stored grouping counts only if each of its indices is inside the rack, holds a module,
        // and has the same type as the module at its first index. If slot 3 of grouping [1, 3] is
        // emptied or refitted with another type, the grouping is skipped and both slots show as
        // single rows.
        val groups = groupedSlotIndices.filter { (type, indices) ->
            type == slotType && indices.all { slots.getOrNull(it) != null && slots[it]?.type == slots[indices.first()]?.type }
        }.map { it.second }
        // One row per slot, except that a grouped slot yields a row only at the grouping's first
        // index. With slots 0..4 and grouping [1, 3], the rows are 0, [1, 3], 2, 4. If an index
        // falls in two valid groupings, the earlier stored one wins.
        return slots.indices.mapNotNull { index ->
            val group = groups.firstOrNull { index in it }
            when {
                group == null -> SingleModuleSlot(fit, slotType, index)
                group.first() == index -> MultiModuleSlot(fit, slotType, group)
                else -> null
            }
        }
    }

    /**
     * All slots in the rack holding the representative module's type, in ascending order. When the
     * group's first slot is empty, the type comparison can't succeed, so the list is empty. The
     * menu enables grouping only when this finds more than one slot.
     */
    fun likeModuleSlotIndices(slotGroup: ModuleSlotGroup): List<Int> {
        val slots = fit.modules.slotsInRack(slotGroup.slotType)
        return slots.indices.filter { slots[it] != null && slots[it]?.type == slotGroup.repModule?.type }
    }

    /**
     * Drops every stored grouping of this rack that shares any index with the new one before
     * adding it. Through this path, a slot is therefore in at most one grouping.
     */
    fun assemble(slotGroup: ModuleSlotGroup): MultiModuleSlot {
        val indices = likeModuleSlotIndices(slotGroup)
        groupedSlotIndices.removeAll { (type, grouped) -> type == slotGroup.slotType && grouped.any(indices::contains) }
        groupedSlotIndices.add(slotGroup.slotType to indices)
        return MultiModuleSlot(fit, slotGroup.slotType, indices)
    }

    /**
     * Removes by pair equality. The group's indices come from the stored list itself, so they
     * match; an unknown pair is a no-op.
     */
    fun disband(group: MultiModuleSlot) {
        groupedSlotIndices.remove(group.slotType to group.slotIndices)
    }
}

/**
 * What a slot holds, to put it back: the module type, its state and its charge.
 */
data class ModuleSpec(val type: ModuleType, val state: Module.State, val charge: ChargeType?)

/**
 * Captures only type, state and charge type. A module rebuilt from it by setModules gets nothing
 * else from the old module, such as its spool-up cycles.
 */
private fun Module.spec() = ModuleSpec(type, state, loadedCharge?.type)

/**
 * All keyed slots are emptied before any is refilled. This lets a single call swap two slots, as
 * moveSlot does: both old modules are out before either new one is fitted. A null spec leaves its
 * slot empty.
 */
private fun FittingEngine.ModificationScope.setModules(fit: Fit, slotType: ModuleSlotType, specs: Map<Int, ModuleSpec?>) {
    for (index in specs.keys) fit.modules.inSlot(ModuleSlot(slotType, index))?.let { removeModule(fit, it) }
    for ((index, spec) in specs) {
        spec ?: continue
        val module = fitModule(fit, spec.type, index)
        spec.charge?.let { setCharge(module, it) }
        setState(module, spec.state)
    }
}

/**
 * Puts modules as [specs] has them (null for none) into the slots of the rack; null when the slots
 * already hold them.
 */
fun setModulesAction(fit: Fit, slotType: ModuleSlotType, specs: Map<Int, ModuleSpec?>): FitEditingAction? {
    // Taken over exactly the keys of specs, so the data-class map comparison checks slot by slot
    // and the undo restores only those slots.
    val prevSpecs = specs.keys.associateWith { fit.modules.inSlot(ModuleSlot(slotType, it))?.spec() }
    // Null means the slots already match, so no empty undo step is created.
    if (prevSpecs == specs) return null
    return fitEditingAction({ setModules(fit, slotType, specs) }, { setModules(fit, slotType, prevSpecs) })
}

/**
 * Fits the module type into the slots of the group, active if it can be (and should be), with a
 * charge: the given one, the one of the replaced module, or the one the rules preload.
 */
fun fitModuleAction(fit: Fit, slotGroup: ModuleSlotGroup, moduleType: ModuleType, charge: ChargeType? = null): FitEditingAction? {
    // Activable modules start ACTIVE unless shouldNotAutoActivate excludes them; everything else
    // starts ONLINE.
    val state = if (moduleType.isActivable && !shouldNotAutoActivate(moduleType)) Module.State.ACTIVE else Module.State.ONLINE
    return setModulesAction(fit, slotGroup.slotType, slotGroup.slots.associate { slot ->
        val replaced = fit.modules.inSlot(slot)
        // An explicit charge is used only if the new type can load it. Otherwise an empty slot
        // gets the default preload, and a filled slot first tries to keep the old module's charge.
        val loaded = charge?.takeIf(moduleType::canLoadCharge)
            ?: if (replaced == null) preloadedCharge(fit, moduleType) else preloadedChargeWhenReplacingModule(fit, moduleType, replaced)
        slot.index to ModuleSpec(moduleType, state, loaded)
    })
}

/**
 * Swaps only the type and keeps each slot's state and charge; empty slots stay empty. Used to
 * apply a new mutated type and to revert to the base type.
 */
private fun replaceModuleTypeAction(slotGroup: ModuleSlotGroup, moduleType: ModuleType) =
    setModulesAction(slotGroup.fit, slotGroup.slotType, slotGroup.slots.associate { slot -> slot.index to slotGroup.fit.modules.inSlot(slot)?.spec()?.copy(type = moduleType) })

/**
 * The charge a new module of the type is loaded with: the tournament rules' choice, or else the
 * first of its charge picker.
 */
fun preloadedCharge(fit: Fit, moduleType: ModuleType): ChargeType? {
    // Types without charges get none, before any rules or charge lookup.
    if (!moduleType.canLoadCharges) return null
    val charges = IxlavikContext.eveData.chargesForModule(moduleType)
    // The rules answer with a pair. When its first value is true, the rules' charge is returned
    // even if it is null, so rules can also choose "no charge". When it is false, the default
    // below applies.
    IxlavikContext.tournaments.activeRules?.fittingRules?.preloadedCharge(fit, moduleType, charges)
        ?.let { (rulesChoose, charge) -> if (rulesChoose) return charge }
    // Falls back to the first charge in the same order the charge picker and carousel list them;
    // null if the module has no charges.
    return chargeGrouping(moduleType).flatten().firstOrNull()
}

/**
 * A module replacing another keeps its charge, if it can load it.
 */
fun preloadedChargeWhenReplacingModule(fit: Fit, moduleType: ModuleType, replacedModule: Module): ChargeType? =
    replacedModule.loadedCharge?.type?.takeIf(moduleType::canLoadCharge) ?: preloadedCharge(fit, moduleType)

/**
 * Loads the same charge into every module of the group (null removes it). Undo restores each
 * slot's own previous charge. Empty slots are skipped, since they have no module.
 */
fun setChargeAction(fit: Fit, slotGroup: ModuleSlotGroup, chargeType: ChargeType?): FitEditingAction? {
    val prevCharges = slotGroup.modules.map { it?.loadedCharge?.type }
    // Null when every slot already has the requested charge. Empty slots count as having none, so
    // clearing a group with no charges anywhere is a no-op.
    if (prevCharges.all { it == chargeType }) return null
    fun FittingEngine.ModificationScope.setCharges(charges: List<ChargeType?>) = slotGroup.slots.zip(charges) { slot, charge ->
        fit.modules.inSlot(slot)?.let { if (charge == null) removeCharge(it) else setCharge(it, charge) }
    }
    return fitEditingAction({ setCharges(prevCharges.map { chargeType }) }, { setCharges(prevCharges) })
}

/**
 * Each module's new state is computed here, when the action is built, from its own current state.
 * Members of a group can therefore go different ways, and redo replays the same result.
 */
private fun setStatesAction(slotGroup: ModuleSlotGroup, newState: (Module) -> Module.State): FitEditingAction? {
    val prevStates = slotGroup.modules.map { it?.state }
    val states = slotGroup.modules.map { it?.let(newState) }
    if (states == prevStates) return null
    // Null entries (empty slots) are skipped in both directions.
    fun FittingEngine.ModificationScope.setStates(states: List<Module.State?>) = slotGroup.slots.zip(states) { slot, state ->
        if (state != null) slotGroup.fit.modules.inSlot(slot)?.let { setState(it, state) }
    }
    return fitEditingAction({ setStates(states) }, { setStates(prevStates) })
}

/**
 * Always returns an action, even when nothing changes. Doing it sets every module of the group to
 * the same count; undoing restores each module's previous count where it had one.
 */
private fun setSpoolupCyclesAction(slotGroup: ModuleSlotGroup, cycles: Double): FitEditingAction {
    val prevCycles = slotGroup.modules.map { it?.spoolupCycles?.value }
    fun FittingEngine.ModificationScope.setCycles(cycles: List<Double?>) = slotGroup.slots.zip(cycles) { slot, value ->
        if (value != null) slotGroup.fit.modules.inSlot(slot)?.let { setSpoolupCycles(it, value) }
    }
    return fitEditingAction({ setCycles(prevCycles.map { cycles }) }, { setCycles(prevCycles) })
}

/**
 * Why the module type can't go into the slots of the group (for lack of a hardpoint, or because
 * the ship can't take it); null if it can.
 */
private fun cannotFitReason(slotGroup: ModuleSlotGroup, moduleType: ModuleType): String? {
    // The group's current modules, which the new ones would replace and whose hardpoints would
    // then be free.
    val fit = slotGroup.fit
    val replaced = slotGroup.modules.filterNotNull()
    // A group of n slots needs n hardpoints of the kind. Count the free ones plus those the
    // replaced modules give back. With 3 slots, 1 free turret hardpoint and 2 replaced turrets, 1
    // + 2 = 3, which is not less than 3, so the modules fit.
    fun lacksHardpoints(takesHardpoint: (ModuleType) -> Boolean, hardpoints: ItemResource) =
        takesHardpoint(moduleType) && hardpoints.available + replaced.count { takesHardpoint(it.type) } < slotGroup.slotIndices.size
    return when {
        // Checked first, so an unfittable type reports this rather than a hardpoint shortage.
        !fit.ship.canFit(moduleType) -> "${moduleType.name} can't be fitted to a ${fit.ship.type.name}"
        lacksHardpoints(TakesTurretHardpointGetter, fit.fitting.turretHardpoints) -> "No free turret hardpoint for ${moduleType.name}"
        lacksHardpoints(TakesLauncherHardpointGetter, fit.fitting.launcherHardpoints) -> "No free launcher hardpoint for ${moduleType.name}"
        else -> null
    }
}

/**
 * What the slots of a group do when a module is picked for them.
 */
internal class ModuleSlotActions(
    private val slotGroup: ModuleSlotGroup,
    private val undoRedoQueue: FitEditorUndoRedoQueue,
) {
    /**
     * Exposed as a function so the selector can mark suggestions with a warning before a pick is
     * made.
     */
    val cannotFitReason: (ModuleType) -> String? = { cannotFitReason(slotGroup, it) }

    /**
     * Nothing is appended when the action is null, i.e. the slots already hold exactly this.
     */
    fun fitModule(moduleType: ModuleType, charge: ChargeType? = null, carouselAnimation: Boolean = false) {
        fitModuleAction(slotGroup.fit, slotGroup, moduleType, charge)?.let { undoRedoQueue.performAndAppend(it.withCarouselAnimation(carouselAnimation)) }
    }
}

/**
 * Supplies the selector shown while a module slot is being edited.
 */
internal interface ModuleSelectorProvider {
    @Composable
    fun content(
        scope: GridScope.GridRowScope,
        carousel: Carousel<ModuleType>,
        onModuleSelected: (ModuleType) -> Unit,
        onEditingCancelled: () -> Unit
    )
}

/**
 * Supplies the cells drawn for a filled module slot.
 */
internal interface ModuleSlotContentProvider {
    @Composable
    fun content(
        scope: GridScope.GridRowScope,
        module: Module,
        moduleCount: Int?,
        carousel: Carousel<ModuleType>,
        togglePrimaryState: () -> Unit,
        toggleOverloaded: () -> Unit,
        toggleOnline: () -> Unit,
        showSpoolupCyclesSelector: () -> Unit
    )
}

@Composable
internal fun GridScope.GridRowScope.ModuleSelector(
    slotGroup: ModuleSlotGroup,
    carousel: Carousel<ModuleType>,
    cannotFitReason: (ModuleType) -> String?,
    onModuleSelected: (ModuleType) -> Unit,
    onEditingCancelled: () -> Unit,
) {
    // Suggestions come per ship and slot type.
    val autoSuggest = IxlavikContext.autoSuggest.rememberForModules(slotGroup.fit.ship, slotGroup.slotType)
    // With tournament rules on, only the modules they allow are offered
    val rules = IxlavikContext.tournaments.activeRules
    ItemSelectorRow(
        onItemSelected = onModuleSelected,
        onEditingCancelled = onEditingCancelled,
        autoSuggest = remember(autoSuggest, carousel, rules) {
            // Rebuilt when the rules change, so a new rule set filters at once. With an empty
            // query, the carousel's variations are offered. Types that can't fit stay listed with
            // a warning icon, and ModuleSlotRow rejects them with an error dialog on pick.
            autoSuggest.filterResults { isModuleLegal(rules, it, slotGroup.fit.ship.type) }.onEmptyQueryReturn { carousel.items }
        },
        itemLabel = ModuleType::name,
        suggestedItemContent = { moduleType, _ ->
            DefaultSuggestedEveItemTypeIcon(moduleType)
            cannotFitReason(moduleType)?.let { Icons.Warning(Modifier.tooltip(it)) }
        },
        placeholderText = "Module name",
        marketTreeItem = { itemType ->
            (itemType as? ModuleType)?.takeIf {
                (it.slotType == slotGroup.slotType) && slotGroup.fit.ship.canFit(it) && isModuleLegal(rules, it, slotGroup.fit.ship.type)
            }
        },
    )
}

@Composable
internal fun GridScope.GridRowScope.ModuleSlotContent(
    module: Module,
    moduleCount: Int?,
    carousel: Carousel<ModuleType>,
    togglePrimaryState: () -> Unit,
    toggleOverloaded: () -> Unit,
    toggleOnline: () -> Unit,
    showSpoolupCyclesSelector: () -> Unit,
) {
    // Each handler is gated by the keyboard modifiers it requires, so a plain click toggles
    // active/online without also running the Shift or Alt handlers.
    cell(0) {
        Icons.ModuleState(
            module.state,
            Modifier
                .onClick(keyboardModifiers = { isShiftPressed }, onClick = toggleOverloaded)
                .onClick(keyboardModifiers = { isAltPressed }, onClick = toggleOnline)
                .onClick(keyboardModifiers = { !isShiftPressed && !isAltPressed }, onClick = togglePrimaryState)
                .tooltip("Click: active/online; Shift+click: overload; Alt+click: offline/online"),
        )
    }
    cell(1) { TypeIconCellContent(module) }
    cell(2, colSpan = 3) {
        // Remembered per module and callback so the carousel gets a stable extra-content lambda.
        val spoolupContent = remember(module, showSpoolupCyclesSelector) { ModuleSlotSpoolupContent(module, showSpoolupCyclesSelector) }
        // For a group, the label is prefixed with the count, e.g. "3× " before the name;
        // moduleCount is null for a single slot.
        CarouselSlotContent(
            carousel, module.type, Modifier.fillMaxWidth(),
            itemLabel = { (moduleCount?.let { count -> "$count× " } ?: "") + it.name },
            extraContent = { spoolupContent(this, it) },
            illegal = !isFittedModuleLegal(IxlavikContext.tournaments.activeRules, module),
        )
    }
    // The effect text goes in grid cell 6, the same cell the charge row uses for charge effects.
    TextAndTooltipCell(displayedModuleEffect(LocalFit.current, module), cellIndex = 6)
}

@Composable
fun SpoolupCyclesIndicator(module: Module, showSpoolupCyclesSelector: () -> Unit) = Row(
    Modifier.onMousePress(showSpoolupCyclesSelector).tooltip("Spool-up cycles"),
    verticalAlignment = Alignment.CenterVertically,
) {
    Icons.SpoolupCycles(Modifier.size(IxlavikTheme.sizes.itemStateIconSize))
    // Both values are truncated to whole numbers; "?" is shown when the maximum is unknown.
    Text("${module.spoolupCycles?.value?.toInt()}/${module.maxSpoolupCycles?.toInt() ?: "?"}")
}

/**
 * The variations of the module type that the ship can fit, by meta level.
 */
@Composable
private fun rememberModuleCarousel(fit: Fit, moduleType: ModuleType?): Carousel<ModuleType> = remember(fit, moduleType) {
    // For a mutated module, the carousel lists variations of its base type, grouped by the base's
    // variation parent, or by its own id when it has none.
    val baseType = moduleType?.mutation?.baseType as ModuleType? ?: moduleType
    // Only fittable variations, ordered by meta level and then by name. If the current type is not
    // among them (e.g. a mutated type), it is put first so the carousel can still show it as
    // selected.
    Carousel(
        IxlavikContext.eveData.moduleTypesByVariationParentTypeId(baseType?.let { it.variationParentTypeId ?: it.itemId })
            .filter(fit.ship::canFit)
            .sortedWith(compareBy({ it.metaLevel }, { it.name }))
            .let { if (moduleType == null || moduleType in it) it else listOf(moduleType) + it }
    )
}

@Composable
internal fun GridScope.ModuleRackSection(
    firstRowIndex: Int,
    isFirst: Boolean,
    fit: Fit,
    rackIndex: Int,
    moduleSlotGroups: ModuleSlotGroupsState,
): Int {
    // Returns how many grid rows the rack used, so the caller can place the next section.
    val slotGroups = moduleSlotGroups[rackIndex]
    // An empty rack draws nothing, not even its title, and uses 0 rows.
    if (slotGroups.isEmpty()) return 0
    SectionTitleRow(firstRowIndex, isFirst, AnnotatedString(RackTitles[rackIndex]))
    // Rows after the title: one per group plus one per charge row. Three groups with one charge
    // row use 1 + 3 + 1 = 5 rows.
    var rowIndex = firstRowIndex + 1
    slotGroups.forEachIndexed { groupIndex, slotGroup ->
        key(slotGroup) {
            inEditorRow(rowIndex++) { ModuleSlotRow(fit, slotGroup, groupIndex, slotGroups, moduleSlotGroups) }
            if (slotGroup.hasChargeSlot) inEditorRow(rowIndex++) { ChargeSlotRow(fit, slotGroup, groupIndex) }
        }
    }
    return rowIndex - firstRowIndex
}

@Composable
private fun GridScope.ModuleSlotRow(
    fit: Fit,
    slotGroup: ModuleSlotGroup,
    groupIndex: Int,
    rackGroups: List<ModuleSlotGroup>,
    moduleSlotGroups: ModuleSlotGroupsState,
) {
    val undoRedoQueue = LocalFitEditorUndoRedoQueue.current
    val selectionModel = LocalSlotSelectionModel.current
    val clipboardManager = LocalClipboardManager.current
    val windowManager = LocalIxlavikWindowManager.current
    val dialogs = LocalStandardDialogs.current
    // Null for an empty slot, which switches the row to the empty label and paste-only menu.
    val module = slotGroup.repModule
    val slotActions = remember(slotGroup, undoRedoQueue) { ModuleSlotActions(slotGroup, undoRedoQueue) }
    // Keyed by the current type, so the carousel is rebuilt when the slot gets another module
    // type.
    val carousel = rememberModuleCarousel(fit, module?.type)
    var showMutationDialog by remember { mutableStateOf(false) }
    var showSpoolupCyclesSelector by remember { mutableStateOf(false) }

    fun perform(action: FitEditingAction?) {
        action?.let { undoRedoQueue.performAndAppend(it) }
    }
    // Only for single slots (checked by canMoveBy). It swaps this slot with the slot by positions
    // away in one action, so a single undo restores both. The selection then follows to the
    // neighbouring row.
    fun moveSlot(by: Int) {
        val index = slotGroup.slotIndices.single()
        val slots = fit.modules.slotsInRack(slotGroup.slotType)
        perform(setModulesAction(fit, slotGroup.slotType, mapOf(index to slots[index + by]?.spec(), index + by to slots[index]?.spec())))
        selectionModel?.selectModuleSlot(slotGroup.slotType, groupIndex + by)
    }
    // Moving is allowed only between two single-slot rows, which guarantees slotIndices.single()
    // above succeeds.
    fun canMoveBy(by: Int) = slotGroup is SingleModuleSlot && rackGroups.getOrNull(groupIndex + by) is SingleModuleSlot
    // Maps every slot of the group to null, emptying them all as one undoable step.
    val clear = { perform(setModulesAction(fit, slotGroup.slotType, slotGroup.slotIndices.associateWith { null })) }
    // Modules at ACTIVE or above (by state order) go back to ONLINE. Other activable modules go to
    // ACTIVE. Passive modules flip between OFFLINE and ONLINE. In a group, an ACTIVE module
    // becomes ONLINE while an ONLINE one becomes ACTIVE.
    val togglePrimaryState = {
        perform(setStatesAction(slotGroup) { moduleInGroup ->
            when {
                moduleInGroup.state >= Module.State.ACTIVE -> Module.State.ONLINE
                moduleInGroup.type.isActivable -> Module.State.ACTIVE
                else -> if (moduleInGroup.state == Module.State.OFFLINE) Module.State.ONLINE else Module.State.OFFLINE
            }
        })
    }
    // Any state other than OFFLINE, overloaded included, goes to OFFLINE.
    val toggleOnline = { perform(setStatesAction(slotGroup) { if (it.state == Module.State.OFFLINE) Module.State.ONLINE else Module.State.OFFLINE }) }
    // Non-overloadable modules keep their state. If every module in the group does,
    // setStatesAction returns null and nothing is recorded.
    val toggleOverloaded = {
        perform(setStatesAction(slotGroup) {
            when {
                it.state == Module.State.OVERLOADED -> Module.State.ACTIVE
                it.type.isOverloadable -> Module.State.OVERLOADED
                else -> it.state
            }
        })
    }
    // The clipboard text gives the module type and its charge, if any. An unfittable type opens an
    // error dialog instead of fitting. The dialog call yields a non-null Unit, so the elvis branch
    // runs only when there is no reason.
    val paste = SlotContextAction.pasteFromClipboard(
        clipboardManager,
        { eveData, text -> eveData.moduleFromClipboardText(text)?.let { it to eveData.moduleChargeFromClipboardText(text) } },
    ) { (moduleType, charge) ->
        cannotFitReason(slotGroup, moduleType)?.let(dialogs::showErrorDialog) ?: slotActions.fitModule(moduleType, charge)
    }
    // An empty slot offers only paste. listOfNotNull drops entries that come out null, so mutation
    // entries appear only for single slots, and revert only for a mutated type.
    val actions = if (module == null) listOf(paste) else listOfNotNull(
        SlotContextAction.showInfo(windowManager, module),
        SlotContextAction.Separator,
        SlotContextAction.clear(clear),
        SlotContextAction.cutToClipboard(clipboardManager, clear, module::clipboardText),
        SlotContextAction.copyToClipboard(clipboardManager, module::clipboardText),
        paste,
        SlotContextAction.addToCargo(undoRedoQueue, fit, module.type, slotGroup.slotIndices.size),
        SlotContextAction.Separator,
        SlotContextAction.moveSlotUp(canMoveBy(-1)) { moveSlot(-1) },
        SlotContextAction.moveSlotDown(canMoveBy(1)) { moveSlot(1) },
        when (slotGroup) {
            is MultiModuleSlot -> SlotContextAction("Ungroup", icon = { Icons.Grouped(false, Modifier) }, shortcut = FitEditorKeyShortcuts.groupModules) {
                // Forgetting the grouping makes the derived rack list show its slots as single
                // rows again.
                moduleSlotGroups.disband(slotGroup)
                selectionModel?.onGroupDisbanded(slotGroup)
            }
            is SingleModuleSlot -> SlotContextAction(
                "Group Like Modules",
                enabled = moduleSlotGroups.likeModuleSlotIndices(slotGroup).size > 1,
                icon = { Icons.Grouped(true, Modifier) },
                shortcut = FitEditorKeyShortcuts.groupModules,
            ) {
                // The selection is told about the new group so it can select its row.
                selectionModel?.onGroupAssembled(moduleSlotGroups.assemble(slotGroup))
            }
        },
        (slotGroup as? SingleModuleSlot)?.let { SlotContextAction.mutateItem(module.type) { showMutationDialog = true } },
        (slotGroup as? SingleModuleSlot)?.let { SlotContextAction.editMutation(module.type) { showMutationDialog = true } },
        module.type.mutation?.let { mutation -> SlotContextAction.revertToBase(module.type) { perform(replaceModuleTypeAction(slotGroup, mutation.baseType as ModuleType)) } },
        SlotContextAction.togglePrimaryState(togglePrimaryState),
        SlotContextAction.toggleOnlineState(toggleOnline),
        SlotContextAction.toggleOverloadState(toggleOverloaded),
    )

    SlotRow(
        modifier = Modifier.testTag(TestTags.FitEditor.moduleRow(slotGroup.slotType, groupIndex)),
        keyShortcuts = if (module == null) Modifier else Modifier.carouselShortcuts(carousel, module.type) {
            slotActions.fitModule(it, carouselAnimation = true)
        },
        actions = actions,
        editedContent = { onEditingCompleted ->
            ModuleSelectorContent(slotGroup, slotActions).content(this, carousel, onModuleSelected = {
                onEditingCompleted()
                val reason = slotActions.cannotFitReason(it)
                if (reason != null) dialogs.showErrorDialog(reason)
                else {
                    // The pick is checked first; a type that can't go in opens an error dialog and
                    // leaves the slot unchanged.
                    slotActions.fitModule(it)
                    // Filling an empty slot moves the selection on, so consecutive slots can be
                    // filled in a row.
                    if (module == null) selectionModel?.selectNextPrimaryRow()
                }
            }, onEditingCancelled = onEditingCompleted)
        },
    ) {
        if (module == null) {
            // Spans cells 2 to 6, which a filled slot splits into name and effect.
            cell(2, colSpan = 5) { Text("Empty ${RackTitles[MODULE_RACK_ORDER.indexOf(slotGroup.slotType)].removeSuffix("s")}", color = IxlavikTheme.colors.menuItemSecondary()) }
        } else {
            // The count prefix is passed only for a grouped row.
            ModuleSlotContentRenderer.content(
                this, module, slotGroup.slotIndices.size.takeIf { slotGroup is MultiModuleSlot }, carousel,
                togglePrimaryState, toggleOverloaded, toggleOnline, showSpoolupCyclesSelector = { showSpoolupCyclesSelector = true },
            )
            DropdownMenu(showSpoolupCyclesSelector, onDismissRequest = { showSpoolupCyclesSelector = false }) {
                // Offers every whole count from 0 up to the maximum. With no known maximum, only 0
                // is listed.
                for (cycles in 0..(module.maxSpoolupCycles?.toInt() ?: 0)) {
                    DropdownMenuItem(onClick = {
                        showSpoolupCyclesSelector = false
                        perform(setSpoolupCyclesAction(slotGroup, cycles.toDouble()))
                    }) { Text("$cycles cycles") }
                }
            }
        }
    }
    // The mutation menu entries exist only for single slots, and the dialog is guarded the same
    // way.
    if (showMutationDialog && module != null && slotGroup is SingleModuleSlot) {
        ModuleMutationDialog(slotGroup, module, undoRedoQueue) { showMutationDialog = false }
    }
}

@Composable
private fun GridScope.ChargeSlotRow(fit: Fit, slotGroup: ModuleSlotGroup, groupIndex: Int) {
    val undoRedoQueue = LocalFitEditorUndoRedoQueue.current
    val clipboardManager = LocalClipboardManager.current
    val windowManager = LocalIxlavikWindowManager.current
    // Drawn only under groups that can load charges. With no representative module, nothing is
    // drawn.
    val module = slotGroup.repModule ?: return
    val charge = module.loadedCharge
    // The same grouping feeds the selector, and its flattened order feeds the carousel and the
    // preload fallback.
    val grouping = remember(module.type) { chargeGrouping(module.type) }
    val carousel = remember(grouping) { Carousel(grouping.flatten()) }
    val selectCharge = remember(fit, slotGroup, undoRedoQueue) { ChargeSelectionAction(fit, slotGroup, undoRedoQueue) }
    val actions = listOfNotNull(
        charge?.let { SlotContextAction.showInfo(windowManager, it) },
        SlotContextAction.Separator,
        SlotContextAction.clear { selectCharge(null, false) },
        charge?.let { SlotContextAction.copyToClipboard(clipboardManager) { it.type.name } },
        SlotContextAction.pasteFromClipboard(clipboardManager, { eveData, text -> eveData.typeFromClipboardText<ChargeType>(text) }) {
            // A pasted charge the module can't load is ignored without a message.
            if (module.type.canLoadCharge(it)) selectCharge(it, false)
        },
        charge?.let { SlotContextAction.addToCargo(undoRedoQueue, fit, it.type, maxLoadedChargeAmount(module.type, it.type) ?: 1) },
    )
    SlotRow(
        modifier = Modifier.testTag(TestTags.FitEditor.chargeRow(slotGroup.slotType, groupIndex)),
        keyShortcuts = Modifier.carouselShortcuts(carousel, charge?.type) { selectCharge(it, true) },
        actions = actions,
        editedContent = { onEditingCompleted ->
            ChargeSelector(module.type, grouping, onChargeSelected = {
                onEditingCompleted()
                selectCharge(it, false)
            }, onEditingCompleted)
        },
    ) {
        cell(1) { charge?.let { TypeIconCellContent(it) } }
        cell(2, colSpan = 3) {
            // Shows the charge with its loaded amount, e.g. the name followed by "×" and the
            // count, or "No charge" when empty.
            CarouselSlotContent(carousel, charge?.type, Modifier.fillMaxWidth(), itemLabel = { chargeType ->
                chargeType?.let { "${it.name}${maxLoadedChargeAmount(module.type, it)?.let { amount -> " ×$amount" } ?: ""}" } ?: "No charge"
            }, illegal = !isChargeLegal(IxlavikContext.tournaments.activeRules, charge?.type, module.type))
        }
        // Cell 6 is left blank when no charge is loaded.
        charge?.let { TextAndTooltipCell(displayedChargeEffect(fit, it), cellIndex = 6) }
    }
}

/**
 * The charges of the module type by name; with nothing typed, all of them as [ChargeGrouping]
 * groups them, each group's title before its first charge.
 */
@Composable
internal fun GridScope.GridRowScope.ChargeSelector(
    moduleType: ModuleType,
    grouping: ChargeGrouping,
    onChargeSelected: (ChargeType?) -> Unit,
    onEditingCancelled: () -> Unit,
) {
    val chargesAutoSuggest = IxlavikContext.autoSuggest.rememberForChargeTypes(moduleType)
    // Maps the first charge of each non-empty section to its title, so the title can be drawn
    // above that charge in the unfiltered list.
    val sectionTitles = remember(grouping) {
        grouping.entries.filterIsInstance<ChargeGrouping.Section>().filter { it.charges.isNotEmpty() }.associate { it.charges.first() to it.title }
    }
    ItemSelectorRow(
        onItemSelected = onChargeSelected,
        onEditingCancelled = onEditingCancelled,
        autoSuggest = remember(chargesAutoSuggest, grouping) {
            // A blank query lists the whole grouping in order, so the section titles line up. Any
            // other query uses the module's charge search.
            AutoSuggest<ChargeType?> { query -> if (query.isBlank()) grouping.flatten() else chargesAutoSuggest(query) }
        },
        itemLabel = { it?.name ?: "No charge" },
        suggestedItemContent = { charge, query ->
            if (query.isBlank()) sectionTitles[charge]?.let { Text("$it:", style = IxlavikTheme.textStyles.caption) }
            charge?.let { DefaultSuggestedEveItemTypeIcon(it) }
        },
        placeholderText = "Charge name",
    )
}

/**
 * Mutates the module with a mutaplasmid (or edits its mutation): a slider for each attribute the
 * mutaplasmid mutates, within its range.
 */
@Composable
private fun ModuleMutationDialog(slotGroup: SingleModuleSlot, module: Module, undoRedoQueue: FitEditorUndoRedoQueue, onDismiss: () -> Unit) {
    val mutation = module.type.mutation
    val baseType = mutation?.baseType as ModuleType? ?: module.type
    val mutaplasmids = remember(baseType) { IxlavikContext.eveData.mutaplasmidsMutating(baseType) }
    // Starts on the existing mutation's mutaplasmid, or else on the first one that can mutate the
    // base type.
    var mutaplasmid by remember { mutableStateOf(mutation?.mutaplasmid ?: mutaplasmids.first()) }
    // The mutation's stored values, overlaid by the values the fitting engine holds for this type;
    // the engine's entries win.
    val currentValues = remember(module.type) {
        mutation?.valueByAttribute.orEmpty() + IxlavikContext.fittingEngine.mutatedValues[module.type].orEmpty()
    }
    // Rebuilt on every mutaplasmid change. Current values carry over only while the chosen
    // mutaplasmid is the module's own. Picking another resets each of its attributes to the base
    // type's value.
    val values = remember(mutaplasmid) {
        mutableStateMapOf<Attribute<*>, Double>().apply {
            for (attribute in mutaplasmid.attributeMutations.keys)
                // One entry per attribute the chosen mutaplasmid mutates, so the sliders and the
                // applied values cover the same set.
                put(attribute, currentValues[attribute]?.takeIf { mutation?.mutaplasmid == mutaplasmid } ?: baseType.attributeValues.getDoubleValue(attribute))
        }
    }
    // Keeping the same mutaplasmid creates no type change, and the current values are saved so the
    // edit can be undone. Choosing a new one replaces the module type with a freshly mutated type
    // with no values. The slider values are applied along with the type change.
    InnerDialog(
        title = "${if (mutation == null) "Mutate" else "Edit Mutation of"} ${baseType.name}",
        confirmText = "Apply",
        onConfirm = {
            val settingAction = mutableStateOf(
                if (mutation?.mutaplasmid == mutaplasmid) null
                else replaceModuleTypeAction(slotGroup, baseType.mutated(mutaplasmid, "${baseType.name} (${mutaplasmid.name})", emptyMap()))
            )
            val prevValues = if (settingAction.value == null) currentValues.toList().toTypedArray() else null
            undoRedoQueue.performAndAppend(LocalModuleMutationAction(values.toList().toTypedArray(), settingAction, slotGroup, prevValues))
            onDismiss()
        },
        onDismiss = onDismiss,
    ) {
        Column {
            DropdownField(mutaplasmids, mutaplasmid, { _, value -> mutaplasmid = value }, valueAsString = { it.name })
            // One slider row per attribute the chosen mutaplasmid mutates.
            for ((attribute, range) in mutaplasmid.attributeMutations) {
                val baseValue = baseType.attributeValues.getDoubleValue(attribute)
                // Falls back to the base value if the attribute has no entry.
                val value = values[attribute] ?: baseValue
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(attribute.displayName ?: attribute.name, Modifier.width(160.dp))
                    AttributeMutationSlider(
                        baseValue = baseValue,
                        highIsGood = attribute.highIsGood,
                        value = value,
                        onValueChange = { values[attribute] = it },
                        modifier = Modifier.width(200.dp),
                        valueRange = listOf(baseValue * range.start, baseValue * range.endInclusive).let { it.min()..it.max() },
                    )
                    // Shows the value with at most 4 significant digits.
                    Text(value.toDecimalWithSignificantDigitsAtMost(4), Modifier.width(80.dp))
                }
            }
        }
    }
}
