/*
 * Builds the fit editor's subsystems section, with one grid row for each subsystem kind. Each row
 * shows the fitted subsystem and lets the user replace it through carousel key shortcuts, an
 * autosuggest selector or a clipboard paste. SubsystemsSection gives each row a SubsystemActions
 * that turns a chosen type into an undoable edit from setSubsystemAction and hands it to the
 * editor's undo/redo queue. SubsystemRow wires that callback into the context actions, shortcuts
 * and edited selector row, while SubsystemSlotContent draws the row when it is not being edited.
 */
package ixlavik.ui.fiteditor

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString

import compose.widgets.GridScope

import eve.data.ShipType
import eve.data.SubsystemType

import ixlavik.LocalIxlavikWindowManager
import ixlavik.TestTags
import ixlavik.IxlavikContext
import ixlavik.fitting.Fit
import ixlavik.fitting.FittingEngine
import ixlavik.fitting.Subsystem
import ixlavik.ui.shortName
import ixlavik.ui.fiteditor.effectcolumn.displayedSubsystemEffect
import ixlavik.ui.fiteditor.effectcolumn.displayedSubsystemFitResources
import ixlavik.ui.widgets.SlotRow
import ixlavik.utils.LocalCompositionCounters
import ixlavik.utils.onEmptyQueryReturn

/**
 * Reads the type currently fitted for the same kind before any edit, so revertEdit can put it
 * back. Returns null when nothing would change, and callers then queue nothing. The fit must have
 * subsystems, because requiredSubsystemByKind is asserted non-null.
 */
fun setSubsystemAction(fit: Fit, newType: SubsystemType): FitEditingAction? {
    val subsystemKind = newType.kind
    val prevType = fit.requiredSubsystemByKind!![subsystemKind].type
    if (prevType == newType) return null
    return object : FitEditingAction {
        context(FitEditorUndoRedoContext)
        override fun FittingEngine.ModificationScope.performEdit() {
            setSubsystem(fit, newType)
        }

        context(FitEditorUndoRedoContext)
        override fun FittingEngine.ModificationScope.revertEdit() {
            setSubsystem(fit, prevType)
        }
    }
}

@Composable
private fun rememberAutoSuggest(
    shipType: ShipType, subsystemKind: SubsystemType.Kind, carousel: Carousel<SubsystemType>,
): suspend (String) -> List<SubsystemType> {
    val autoSuggest = IxlavikContext.autoSuggest.subsystemTypes(shipType, subsystemKind)
    // An empty query falls back to the carousel's items, so opening the selector lists every type
    // the carousel cycles through. The wrapper is rebuilt only when the suggester or the carousel
    // changes.
    return remember(autoSuggest, carousel) { autoSuggest.onEmptyQueryReturn { carousel.items } }
}

@Composable
private fun GridScope.GridRowScope.SubsystemSelectorRow(
    subsystemKind: SubsystemType.Kind,
    carousel: Carousel<SubsystemType>,
    onSubsystemSelected: (SubsystemType) -> Unit,
    onEditingCancelled: () -> Unit
) {
    val shipType = LocalFit.current.ship.type
    val autoSuggest = rememberAutoSuggest(shipType, subsystemKind, carousel)
    ItemSelectorRow(
        onItemSelected = remember(onSubsystemSelected) { { onSubsystemSelected(it) } },
        onEditingCancelled = onEditingCancelled,
        autoSuggest = autoSuggest,
        itemLabel = remember { { it.shortName(includeKind = true) } },
        suggestedItemContent = { subsystemType, _ -> DefaultSuggestedEveItemTypeIcon(subsystemType) },
        placeholderText = subsystemKind.displayName + " Subsystem"
    )
}

@Composable
private fun GridScope.GridRowScope.SubsystemSlotContent(
    subsystem: Subsystem, carousel: Carousel<SubsystemType>
) {
    EmptyCell(0)
    cell(1) {
        TypeIconCellContent(subsystem)
    }
    // The row already stands for one kind, so the carousel shows the short name without the kind.
    cell(2, 3) {
        CarouselSlotContent(
            carousel, subsystem.type, Modifier.fillMaxWidth(),
            itemLabel = remember { { it.shortName(includeKind = false) } })
    }
    TextAndTooltipCell(displayedSubsystemFitResources(subsystem.type), cellIndex = 5)
    TextAndTooltipCell(displayedSubsystemEffect(LocalFit.current, subsystem), cellIndex = 6)
}

/**
 * Pastes a subsystem from the clipboard, but only if it is of the given kind.
 */
private fun SlotContextAction.Companion.pasteSubsystem(
    clipboardManager: ClipboardManager,
    subsystemKind: SubsystemType.Kind,
    setSubsystem: (SubsystemType) -> Unit
): SlotContextAction = pasteFromClipboard(clipboardManager, ::subsystemFromClipboardText) {
    // A pasted subsystem of another kind is silently ignored, since each row holds exactly one
    // kind.
    if (subsystemKind == it.kind) {
        setSubsystem(it)
    }
}

@Composable
private fun GridScope.SubsystemRow(subsystem: Subsystem, actions: SubsystemActions) {
    val subsystemKind = subsystem.type.kind
    val rowTestTag = TestTags.FitEditor.subsystemRow(subsystemKind)
    // Records a recomposition under the row's test tag, but only when a counters object is
    // provided.
    LocalCompositionCounters.current?.recomposed(rowTestTag)

    val shipType = LocalFit.current.ship.type
    val carousel = rememberSubsystemCarousel(shipType, subsystemKind)

    val clipboardManager = LocalClipboardManager.current
    val ixlavikWindowManager = LocalIxlavikWindowManager.current
    // Rebuilt only when the subsystem, actions, clipboard or window manager change. Paste goes
    // through pasteSubsystem, so only this row's kind is accepted.
    val contextActions = remember(subsystem, actions, clipboardManager, ixlavikWindowManager) {
        listOf(
            SlotContextAction.showInfo(ixlavikWindowManager, subsystem),
            SlotContextAction.Separator,
            SlotContextAction.copyToClipboard(clipboardManager, subsystem::clipboardText),
            SlotContextAction.pasteSubsystem(clipboardManager, subsystemKind, actions::setSubsystem)
        )
    }

    // Carousel shortcuts pass restoreSelection = true to the undo queue, while the selector and
    // paste use the single-argument overload, which passes false.
    SlotRow(
        modifier = Modifier.testTag(rowTestTag),
        keyShortcuts = Modifier.carouselShortcuts(carousel, subsystem.type, remember(actions) { { actions.setSubsystem(it, restoreSelection = true) } }),
        actions = contextActions,
        editedContent = { onEditingCompleted ->
            SubsystemSelectorRow(
                subsystemKind,
                carousel,
                onSubsystemSelected = remember(actions, onEditingCompleted) { {
                    // Applies the choice before closing the editor. Cancelling only closes the
                    // editor.
                    actions.setSubsystem(it)
                    onEditingCompleted() } },
                onEditingCancelled = onEditingCompleted
            )
        },
        content = { SubsystemSlotContent(subsystem, carousel) })
}

@Composable
fun GridScope.SubsystemsSection(firstRowIndex: Int, isFirst: Boolean, fit: Fit): Int {
    var nextRowIndex = firstRowIndex
    // A fit without subsystems skips the section entirely and reports zero rows used.
    val subsystemByKind = fit.subsystemByKind ?: return 0
    SectionTitleRow(nextRowIndex++, isFirst, AnnotatedString("Subsystems"))
    val undoRedoQueue = LocalFitEditorUndoRedoQueue.current
    // Adds one row per Kind entry, in declaration order. Every kind must have a fitted subsystem,
    // as the lookup below is asserted non-null.
    for (subsystemKind in SubsystemType.Kind.entries) {
        inEditorRow(nextRowIndex++) {
            val subsystem = subsystemByKind[subsystemKind]!!
            // A chosen type equal to the fitted one yields no action, so nothing reaches the
            // queue.
            val actions = remember(fit, undoRedoQueue) {
                SubsystemActions { subsystemType, restoreSelection ->
                    setSubsystemAction(fit, subsystemType)?.let {
                        undoRedoQueue.performAndAppend(it, restoreSelection)
                    }
                }
            }
            SubsystemRow(subsystem, actions)
        }
    }
    // The count includes the title row. For example, with four kinds starting at row 10,
    // nextRowIndex ends at 15 and 5 is returned.
    return nextRowIndex - firstRowIndex
}

/**
 * Fits a subsystem of the section's kind; [restoreSelection] goes to the undo queue.
 */
fun interface SubsystemActions {
    fun setSubsystem(subsystemType: SubsystemType, restoreSelection: Boolean)

    /**
     * Convenience overload that never asks the queue to restore selection.
     */
    fun setSubsystem(subsystemType: SubsystemType) = setSubsystem(subsystemType, false)
}
