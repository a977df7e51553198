/*
 * Maps a flat list of fit-editor rows onto a fixed sequence of sections and keeps one selection
 * over them. Each visible section takes a header row, when it has one, followed by its own rows;
 * hidden sections take no rows. The selection is held twice: as a row index in the base model and
 * as a section plus a section-local value, so its row can be recomputed when rows shift.
 * Navigation moves within a section first, then to the nearest visible neighbour, and the
 * layout-change callbacks re-anchor the selection after module groups change.
 */
package ixlavik.ui.fiteditor

import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import compose.widgets.SingleItemSelectionModel
import eve.data.ModuleSlotType
import eve.data.SubsystemType
import eve.data.utils.valueByEnum
import ixlavik.IxlavikContext
import ixlavik.fitting.Fit
import ixlavik.fitting.RemoteEffect
import ixlavik.fitting.utils.associateWithIndex

/**
 * Sections read the fit and the slot groups on every call, so row counts always follow what those
 * hold at that moment.
 */
class SlotSelectionModel(
    private val fit: Fit,
    private val moduleSlotGroups: ModuleSlotGroupsState
) : SingleItemSelectionModel() {

    /**
     * One header plus one row whose local selection is Unit, shown only when the ship type has
     * tactical modes; with a single row there is never a next or previous row inside it.
     */
    private val TacticalModeSection = object : Section<Unit> {
        override fun isVisible() = fit.ship.type.hasTacticalModes
        override fun hasHeader() = true
        override fun rowCount() = 1
        // The empty body returns Unit, the only local selection this section has.
        override fun localSelectionAtRow(rowIndex: Int) {}

        override fun rowOfSelection(selection: Unit) = 0
        // Null while hidden, so first/last searches over all sections skip it.
        override fun firstLocalSelection() = if (isVisible()) Unit else null
        override fun lastLocalSelection() = if (isVisible()) Unit else null
        override fun nextLocalSelection(selection: Unit) = null
        override fun prevLocalSelection(selection: Unit) = null
    }

    private val SubsystemsSection = object : Section<SubsystemType.Kind> {
        // Rows follow the declaration order of the kind entries, and the reverse lookup turns a
        // kind back into its row.
        private val subsystemByRow = SubsystemType.Kind.entries
        private val rowBySubsystem = subsystemByRow.associateWithIndex()
        override fun isVisible() = fit.ship.type.usesSubsystems
        override fun hasHeader() = true
        override fun rowCount() = SubsystemType.Kind.entries.size
        override fun localSelectionAtRow(rowIndex: Int) = subsystemByRow[rowIndex]
        override fun rowOfSelection(selection: SubsystemType.Kind) = rowBySubsystem[selection]!!
    }

    /**
     * This order is both the on-screen row order and the order used by previous/next and section
     * navigation; rack numbers are positions in MODULE_RACK_ORDER.
     */
    private val sections = listOf(
        TacticalModeSection,
        SubsystemsSection,

        ModuleRackSection(0),
        ModuleRackSection(1),
        ModuleRackSection(2),
        ModuleRackSection(3),

        DroneSection(),

        ImplantSection(),
        BoosterSection(),
        CargoholdSection(),

        CommandEffectsSection(),
        HostileEffectsSection(),
        FriendlyEffectsSection(),

        EnvironmentEffectsSection()
    )

    /**
     * For each slot type, a derived map from the absolute primary row of each slot group to that
     * group's position in the rack's list; the row just past the rack also gets a key. Reading it
     * for a rack with no groups throws, because that rack is hidden and the lookup finds nothing.
     */
    private val rowIndexToModuleSlotIndexByRack = valueByEnum<ModuleSlotType, State<Map<Int, Int>>> { slotType ->
        derivedStateOf {
            val (firstRowIndex, section) = moduleSectionWithFirstRowIndex(slotType)
            val moduleRowIndices = section.moduleSlotRowIndices(firstRowIndex)
            moduleRowIndices.associateWithIndex()
        }
    }
    /**
     * Absolute rows of the cargo section without its header, or null when the cargohold is hidden.
     * Example: header at row 20 and 2 items give 3 rows, so 21 until 24.
     */
    val cargoholdSlotRowsState = derivedStateOf {
        val (startIndex, section) = sectionsWithFirstRowIndex(true).find { (_, section) ->
            section is CargoholdSection
        } ?: return@derivedStateOf null
        startIndex until startIndex + section.rowCount()
    }

    /**
     * Pairs a section with a value meaning one row inside it; the section reference is what ties
     * the value back to absolute rows.
     */
    private class Selection<S>(
        val section: Section<S>,
        val localSelection: S
    ) {
        override fun toString() = "${section}: $localSelection"
    }

    /**
     * The selection in section terms; it mirrors the base selectedIndex and is set or cleared
     * together with it by setSelection, deselectIndex and clearSelection.
     */
    private var selection: Selection<*>? = null

    private fun <S> Selection<S>.localRow() =
        section.rowOfSelection(localSelection)

    private fun <S> Section<S>.selectionAtRow(rowIndex: Int) =
        Selection(this, localSelectionAtRow(rowIndex))

    private fun <S> Section<S>.firstSelection() =
        firstLocalSelection()?.let { Selection(this, it) }

    private fun <S> Section<S>.lastSelection() =
        lastLocalSelection()?.let { Selection(this, it) }

    private fun <S> Selection<S>.prevInSection() =
        section.prevLocalSelection(localSelection)?.let { Selection(section, it) }

    private fun <S> Selection<S>.nextInSection() =
        section.nextLocalSelection(localSelection)?.let { Selection(section, it) }

    /**
     * Lazily yields each visible section with its starting absolute row. With excludeHeaders the
     * index points past the header to the first own row; without it, at the header. The layout is
     * the same either way: a section with a header and 3 rows starting at 0 yields 0 (or 1), and
     * the next section starts at 4.
     */
    private fun sectionsWithFirstRowIndex(excludeHeaders: Boolean = false) = sequence {
        var rowIndex = 0
        for (section in sections) {
            if (section.isVisible()) {
                val hasHeader = section.hasHeader()
                if (excludeHeaders && hasHeader) {
                    rowIndex++
                }

                yield(IndexedValue(rowIndex, section))

                val rowsSansHeader = section.rowCount()
                // Without excludeHeaders the header has not been counted yet, so it is added here.
                rowIndex += if (hasHeader && !excludeHeaders) rowsSansHeader + 1 else rowsSansHeader
            }
        }
    }

    /**
     * Takes the last visible section starting at or before index, then converts to a local row.
     * Header rows, and an index before every section, give null. Example: a header at 4 makes
     * index 4 null and index 6 local row 1.
     */
    private fun selectionAtRow(index: Int): Selection<*>? {
        val (firstRowIndex, section) = sectionsWithFirstRowIndex(false)
            .takeWhile { index >= it.index }
            .lastOrNull() ?: return null
        val firstRealRowIndex = if (section.hasHeader()) firstRowIndex + 1 else firstRowIndex
        return if (index < firstRealRowIndex) null else section.selectionAtRow(index - firstRealRowIndex)
    }

    /**
     * Recounts the absolute row from the current layout; throws when the section is hidden,
     * because hidden sections are skipped in the count.
     */
    private fun Selection<*>.rowOfSelection(): Int {
        var rowIndex = 0
        for (section in sections) {
            if (section.isVisible()) {
                if (section.hasHeader()) {
                    rowIndex++
                }

                if (section == this.section) {
                    return rowIndex + this.localRow()
                }

                rowIndex += section.rowCount()
            }
        }

        error("Unknown selection type or selection model internal error")
    }

    /**
     * Calls the base selectIndex directly, bypassing the override, since the row is already known
     * to belong to this selection.
     */
    private fun Selection<*>.setSelection(rowIndex: Int) {
        selection = this
        super.selectIndex(rowIndex)
    }

    private fun Selection<*>.setSelection() =
        setSelection(rowOfSelection())

    /**
     * Header rows map to no selection, so selecting one leaves the current selection as it is.
     */
    override fun selectIndex(index: Int) {
        selectionAtRow(index)?.setSelection(index)
    }

    override fun deselectIndex(index: Int) {
        // Only the selected row owns the stored section selection; deselecting any other row keeps
        // it.
        if (index == selectedIndex) {
            selection = null
        }
        super.deselectIndex(index)
    }

    override fun clearSelection() {
        selection = null
        super.clearSelection()
    }

    /**
     * True only when a target exists and sits on a different row from the current one; with
     * nothing selected, any target counts as a change.
     */
    private fun Selection<*>?.selectIfNotNullAndChanged(): Boolean {
        if (this == null) return false
        val rowIndex = rowOfSelection()
        return if (selectedIndex == null || rowIndex != selectedIndex) {
            setSelection(rowIndex)
            true
        } else false
    }

    /**
     * Relies on first/last local selections being null for hidden or empty sections, so the first
     * visible section with rows wins.
     */
    private fun firstSelection(): Selection<*>? {
        for (section in sections) {
            section.firstSelection()?.let { return it }
        }
        return null
    }

    private fun lastSelection(): Selection<*>? {
        for (section in sections.asReversed()) {
            section.lastSelection()?.let { return it }
        }
        return null
    }

    /**
     * Steps back within the section, else to the last row of the nearest visible earlier section;
     * at the top it falls back to the very first row, which selectIfNotNullAndChanged then reports
     * as no change.
     */
    private fun previousSelection(selection: Selection<*>): Selection<*>? {
        selection.prevInSection()?.let { return it }

        val sectionIndex = sections.indexOf(selection.section)
        for (i in sectionIndex - 1 downTo 0) {
            val section = sections[i]
            if (section.isVisible()) {
                section.lastSelection()?.let { return it }
            }
        }

        return firstSelection()
    }

    /**
     * Mirror of previousSelection: past the bottom it falls back to the last row overall.
     */
    private fun nextSelection(selection: Selection<*>): Selection<*>? {
        selection.nextInSection()?.let { return it }

        val sectionIndex = sections.indexOf(selection.section)
        for (i in sectionIndex + 1..sections.lastIndex) {
            val section = sections[i]
            if (section.isVisible()) {
                section.firstSelection()?.let { return it }
            }
        }

        return lastSelection()
    }

    /**
     * Null when nothing is selected, so keyboard moves do nothing until a row has been chosen.
     */
    private fun previousSelection(): Selection<*>? {
        val selection = this.selection ?: return null
        return previousSelection(selection)
    }

    private fun nextSelection(): Selection<*>? {
        val selection = this.selection ?: return null
        return nextSelection(selection)
    }

    /**
     * Lands on the last row of the previous visible section, not its first, whatever row of the
     * current section is selected.
     */
    private fun previousSectionSelection(): Selection<*>? {
        val selection = this.selection ?: return null

        val sectionIndex = sections.indexOf(selection.section)
        for (i in sectionIndex - 1 downTo 0) {
            val section = sections[i]
            if (section.isVisible()) {
                section.lastSelection()?.let { return it }
            }
        }

        return firstSelection()
    }

    /**
     * Lands on the first row of the next visible section; after the last section it returns the
     * last row overall.
     */
    private fun nextSectionSelection(): Selection<*>? {
        val selection = this.selection ?: return null

        val sectionIndex = sections.indexOf(selection.section)
        for (i in sectionIndex + 1..sections.lastIndex) {
            val section = sections[i]
            if (section.isVisible()) {
                section.firstSelection()?.let { return it }
            }
        }

        return lastSelection()
    }

    override fun selectPrevious() = previousSelection().selectIfNotNullAndChanged()

    override fun selectNext() = nextSelection().selectIfNotNullAndChanged()

    /**
     * Page moves are section moves.
     */
    fun selectPreviousPage(itemsInPage: Int) = selectPreviousSection()

    fun selectNextPage(itemsInPage: Int) = selectNextSection()

    override fun selectFirst() = firstSelection().selectIfNotNullAndChanged()

    override fun selectLast() = lastSelection().selectIfNotNullAndChanged()

    fun selectPreviousSection() = previousSectionSelection().selectIfNotNullAndChanged()

    fun selectNextSection() = nextSectionSelection().selectIfNotNullAndChanged()

    /**
     * The cast throws if no rack section has this slot type.
     */
    private fun moduleRackSection(slotType: ModuleSlotType) =
        sections.find { it is ModuleRackSection && it.slotType == slotType } as ModuleRackSection

    /**
     * Selects the group's primary row, never its charge row, finding its absolute row from the
     * current layout.
     */
    private fun selectModuleSlot(slotGroup: ModuleSlotGroup) {
        val section = moduleRackSection(slotGroup.slotType)
        Selection(section, section.Selection(slotGroup, false)).setSelection()
    }

    // Selects the next row, skipping over a module's charge row.
    fun selectNextPrimaryRow() {
        // Does nothing when nothing is selected or no next row exists; unlike selectNext, it sets
        // the selection even when the row stays the same.
        var selection = nextSelection() ?: return
        val localSelection = selection.localSelection
        if (localSelection is ModuleRackSection.Selection && localSelection.isCharge) {
            selection = nextSelection(selection) ?: return
        }
        selection.setSelection()
    }

    fun onGroupAssembled(newGroup: MultiModuleSlot) {
        selectModuleSlot(newGroup)
    }

    fun onGroupDisbanded(disbandedGroup: MultiModuleSlot) {
        // The rack is found by the slot type's position in MODULE_RACK_ORDER, which must match the
        // rack indices the sections use.
        val rackIndex = MODULE_RACK_ORDER.indexOf(disbandedGroup.slotType)
        // Re-selects whichever group now holds the disbanded group's first slot; moduleSlotGroups
        // must already reflect the disband, or !! throws.
        val slotIndexToSelect = disbandedGroup.slotIndices.first()
        val newSelectedGroup = moduleSlotGroups[rackIndex].firstOrNull { newSelected ->
            slotIndexToSelect in newSelected.slotIndices
        }!!
        selectModuleSlot(newSelectedGroup)
    }

    fun onSlotAddedToGroup(group: MultiModuleSlot, slotIndex: Int) {
        selectModuleSlot(group)
    }

    fun onSlotRemovedFromGroup(group: MultiModuleSlot, slotIndex: Int) {
        selectModuleSlot(group)
    }

    /**
     * The stored Selection still refers to the old group and section, so it is checked against the
     * current groups before its row is recomputed.
     */
    fun onSlotLayoutChanged() {
        val selection = selection ?: return
        val section = selection.section
        if (section is ModuleRackSection) {
            val moduleSelection = selection.localSelection as ModuleRackSection.Selection
            val groupsInRack = moduleSlotGroups[section.rackIndex]
            // The selected group no longer exists: pick the rack's last group or, if the rack is
            // now empty, move to a neighbouring section, trying the previous one first.
            if (moduleSelection.slotGroup !in groupsInRack) {
                if (groupsInRack.isNotEmpty()) {
                    selectModuleSlot(groupsInRack.last())
                } else if (!selectPreviousSection()) {
                    selectNextSection()
                }
                return
            }
        }

        // The selected section may have become invisible; move the selection to a neighbouring section.
        if (!section.isVisible()) {
            if (!selectPreviousSection()) {
                selectNextSection()
            }
            return
        }

        // Same selection, but its absolute row may have moved, so it is recounted and pushed to
        // the base model.
        selection.setSelection()
    }

    /**
     * Yields the rack's first own row, header skipped; first throws when the rack is hidden, that
     * is, has no groups.
     */
    @Suppress("UNCHECKED_CAST")
    private fun moduleSectionWithFirstRowIndex(slotType: ModuleSlotType) =
        sectionsWithFirstRowIndex(true).first { (_, section) ->
            section is ModuleRackSection && section.slotType == slotType
        } as IndexedValue<ModuleRackSection>

    fun rowIndexToModuleSlotIndexState(slotType: ModuleSlotType): State<Map<Int, Int>> =
        rowIndexToModuleSlotIndexByRack[slotType]

    /**
     * slotIndex is a position in the rack's list of groups and is turned into that group's primary
     * row; an index past the list throws.
     */
    fun selectModuleSlot(slotType: ModuleSlotType, slotIndex: Int) {
        val (firstRowIndex, section) = moduleSectionWithFirstRowIndex(slotType)
        val moduleRowIndices = section.moduleSlotRowIndices(firstRowIndex)
        selectIndex(moduleRowIndices[slotIndex])
    }

    fun selectCargoSlot(slotIndex: Int) {
        // Offsets from the first cargo row; checkNotNull throws with its message when the
        // cargohold is hidden.
        val rows = checkNotNull(cargoholdSlotRowsState.value) { "No cargo slots exist in this fit" }
        selectIndex(rows.first + slotIndex)
    }


    /**
     * The local selection is the local row number itself, and each section has one row more than
     * its item count. Example: 3 drones give local rows 0 to 3 below the header.
     */
    private abstract inner class SectionWithEmptySlot : Section<Int> {
        override fun hasHeader() = true
        override fun localSelectionAtRow(rowIndex: Int) = rowIndex
        override fun rowOfSelection(selection: Int) = selection

        override fun rowCount() = itemCount() + 1

        abstract fun itemCount(): Int
    }

    private inner class DroneSection : SectionWithEmptySlot() {

        /**
         * Shown when the ship can fit drones, or when drones are present anyway.
         */
        override fun isVisible() =
            fit.drones.canFitDrones || fit.drones.all.isNotEmpty()

        override fun itemCount() =
            fit.drones.all.size

    }

    private abstract inner class RemoteEffectsSection : SectionWithEmptySlot() {
        override fun isVisible() = true
        protected abstract fun effects(): List<RemoteEffect>

        /**
         * Per effect: one row for the effect unless it comes from an auxiliary fit, one per
         * affecting module, one more per module that can load charges, and one per drone. Example:
         * a non-auxiliary effect with 2 modules, 1 taking charges, and 1 drone gives 1 + 2 + 1 + 1
         * = 5.
         */
        override fun itemCount() =
            effects().sumOf {
                (if (it.isByAuxiliaryFit) 0 else 1) +
                    it.affectingModules.size + it.affectingModules.count { it.canLoadCharges } +
                    it.affectingDrones.size
            }
    }

    /**
     * Unlike the remote effect sections, each command effect always has its own row and drones are
     * not counted.
     */
    private inner class CommandEffectsSection : SectionWithEmptySlot() {
        override fun isVisible() = true
        override fun itemCount() =
            fit.commandEffects.sumOf { 1 + it.affectingModules.size + it.affectingModules.count { it.canLoadCharges } }
    }

    private inner class FriendlyEffectsSection : RemoteEffectsSection() {
        override fun effects() = fit.friendlyEffects
    }

    private inner class HostileEffectsSection : RemoteEffectsSection() {
        override fun effects() = fit.hostileEffects
    }

    private inner class EnvironmentEffectsSection : SectionWithEmptySlot() {
        /**
         * Shown when hasEnvironments holds for the active rules, or when the fit already has
         * environments.
         */
        override fun isVisible() = hasEnvironments(IxlavikContext.tournaments.activeRules) || fit.environments.isNotEmpty()

        override fun itemCount() =
            fit.environments.size
    }

    private inner class BoosterSection : SectionWithEmptySlot() {
        /**
         * Shown when areBoostersLegal holds for the active rules, or when boosters are already
         * fitted.
         */
        override fun isVisible() = areBoostersLegal(IxlavikContext.tournaments.activeRules) || fit.boosters.fitted.isNotEmpty()

        override fun itemCount() =
            fit.boosters.fitted.size
    }

    private inner class ImplantSection : SectionWithEmptySlot() {
        override fun isVisible() = true

        override fun itemCount() =
            fit.implants.fitted.size
    }

    private inner class CargoholdSection : SectionWithEmptySlot() {
        /**
         * Hidden when the cargohold has no capacity, which also makes cargoholdSlotRowsState null.
         */
        override fun isVisible() =
            fit.cargohold.capacity.total > 0.0

        override fun itemCount() =
            fit.cargohold.contents.size
    }

    /**
     * Each slot group takes one row, plus a charge row right after it when it has a charge slot;
     * the rack is hidden while it has no groups.
     */
    private inner class ModuleRackSection(val rackIndex: Int) : Section<ModuleRackSection.Selection> {
        val slotType get() = MODULE_RACK_ORDER[rackIndex]
        /**
         * The getter reads the groups anew on each call, so rows follow the current groups without
         * rebuilding the section.
         */
        private val slotGroupsInSection get() = moduleSlotGroups[rackIndex]

        override fun isVisible() =
            slotGroupsInSection.isNotEmpty()

        override fun hasHeader() = true

        override fun rowCount() =
            slotGroupsInSection.size + slotGroupsInSection.count { it.hasChargeSlot }

        /**
         * Walks down from the top, stepping onto a group's charge row before moving to the next
         * group. Example: groups A (charge), B, C (charge) give rows A, A-charge, B, C, C-charge,
         * and row 3 ends on C with isCharge false.
         */
        override fun localSelectionAtRow(rowIndex: Int): Selection {
            var slotGroupIndex = 0
            var isChargeSlot = false
            for (curRowIndex in 0 until rowIndex) {
                val slotGroup = slotGroupsInSection[slotGroupIndex]
                if (slotGroup.hasChargeSlot && !isChargeSlot) {
                    isChargeSlot = true
                } else {
                    isChargeSlot = false
                    slotGroupIndex++
                }
            }
            return Selection(slotGroupsInSection[slotGroupIndex], isChargeSlot)
        }

        /**
         * The group must be in this rack; otherwise the loop runs past the end and the list access
         * throws. Groups are matched with equals.
         */
        override fun rowOfSelection(selection: Selection): Int {
            var rowIndex = 0
            var slotGroupIndex = 0
            while (slotGroupsInSection[slotGroupIndex] != selection.slotGroup) {
                rowIndex += if (slotGroupsInSection[slotGroupIndex].hasChargeSlot) 2 else 1
                slotGroupIndex++
            }

            if (selection.isCharge) {
                rowIndex++
            }

            return rowIndex
        }

        override fun firstLocalSelection() =
            slotGroupsInSection.firstOrNull()?.let { Selection(it, false) }

        /**
         * The last row is the last group's charge row when it has a charge slot.
         */
        override fun lastLocalSelection() =
            slotGroupsInSection.lastOrNull()?.let { Selection(it, it.hasChargeSlot) }

        override fun nextLocalSelection(selection: Selection): Selection? {
            val slotGroup = selection.slotGroup
            val isCharge = selection.isCharge
            // A primary row with a charge slot steps onto its own charge row; otherwise onto the
            // next group's primary row, or null after the last group.
            if (!isCharge && slotGroup.hasChargeSlot) {
                return Selection(slotGroup, true)
            } else {
                val index = slotGroupsInSection.indexOf(slotGroup)
                return if (index == slotGroupsInSection.lastIndex) null else Selection(slotGroupsInSection[index + 1], false)
            }
        }

        override fun prevLocalSelection(selection: Selection): Selection? {
            val slotGroup = selection.slotGroup
            val isCharge = selection.isCharge
            // A charge row steps back to its own primary row; a primary row steps to the previous
            // group's last row, which is its charge row if it has one.
            return if (isCharge) {
                Selection(slotGroup, false)
            } else {
                val index = slotGroupsInSection.indexOf(slotGroup)
                if (index == 0) {
                    null
                } else {
                    val prevSlotGroup = slotGroupsInSection[index - 1]
                    return Selection(prevSlotGroup, prevSlotGroup.hasChargeSlot)
                }
            }
        }

        /**
         * Absolute primary row of each group, given the rack's first own row, plus one final entry
         * for the row just past the rack. Example: first row 5 and groups A (charge), B give [5,
         * 7, 8].
         */
        fun moduleSlotRowIndices(firstRowIndex: Int): List<Int> {
            val list = mutableListOf<Int>()
            var rowIndex = firstRowIndex

            for (slotGroup in slotGroupsInSection) {
                list += rowIndex
                rowIndex += if (slotGroup.hasChargeSlot) 2 else 1
            }

            list += rowIndex
            return list
        }

        override fun toString() = MODULE_RACK_ORDER[rackIndex].toString()

        inner class Selection(val slotGroup: ModuleSlotGroup, val isCharge: Boolean) {
            override fun toString() = "$slotGroup, isCharge: $isCharge"
        }
    }

    /**
     * Local rows run from 0 to rowCount() - 1 below any header, and localSelectionAtRow and
     * rowOfSelection must be inverses; the default first, last, next and previous are built from
     * that row arithmetic.
     */
    private interface Section<S> {
        fun isVisible(): Boolean
        fun hasHeader(): Boolean
        fun rowCount(): Int

        fun localSelectionAtRow(rowIndex: Int): S
        fun rowOfSelection(selection: S): Int

        /**
         * Null when hidden or empty, so whole-model searches skip such sections.
         */
        fun firstLocalSelection() =
            if (isVisible() && rowCount() > 0) localSelectionAtRow(0) else null
        fun lastLocalSelection() =
            if (isVisible() && rowCount() > 0) localSelectionAtRow(rowCount() - 1) else null

        /**
         * Null at the section's last row, which sends navigation on to the next section.
         */
        fun nextLocalSelection(selection: S) =
            rowOfSelection(selection).let { rowIndex ->
                if (rowIndex < rowCount() - 1) {
                    localSelectionAtRow(rowIndex + 1)
                } else null
            }

        fun prevLocalSelection(selection: S) =
            rowOfSelection(selection).let { rowIndex ->
                if (rowIndex > 0) {
                    localSelectionAtRow(rowIndex - 1)
                } else null
            }
    }
}
