package ixlavik.optimizer

import eve.data.ModuleSlotType
import ixlavik.fitting.Fit
import ixlavik.ui.fiteditor.FitEditorUndoRedoContext
import ixlavik.ui.fiteditor.ModuleSpec
import ixlavik.ui.fiteditor.fitEditorSavedState
import ixlavik.ui.fiteditor.setModulesAction

/**
 * Puts the modules of [fit] into [originalFit] as one edit in the fit editor's undo queue.
 */
internal fun saveTo(fit: Fit, originalFit: Fit) {
    // One action per rack; racks for which setModulesAction returns null are skipped.
    val actions = ModuleSlotType.entries.mapNotNull { slotType ->
        setModulesAction(originalFit, slotType, fit.modules.slotsInRack(slotType).withIndex().associate { (index, module) ->
            index to module?.let { ModuleSpec(it.type, it.state, it.loadedCharge?.type) }
        })
    }
    val savedState = fitEditorSavedState(originalFit)
    // When no editor shows the fit, the edit is queued without a selection to restore
    val context = FitEditorUndoRedoContext(originalFit, null, savedState.moduleSlotGroupsState) { }
    // Sets this context only if none is set, so a context already in place is left alone.
    val ownContext = savedState.undoRedoQueueContext.compareAndSet(null, context)
    // All racks change in one composite step, so a single undo reverts the whole save.
    savedState.undoRedoQueue.performAndAppendComposite { actions.forEach { performAndAddStep(it) } }
    // Clears the context only if it was set here and is still the one in place.
    if (ownContext) savedState.undoRedoQueueContext.compareAndSet(context, null)
}
