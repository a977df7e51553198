/*
 * Turns a charge choice into an undoable edit and runs it through the editor's undo/redo queue.
 */
package ixlavik.ui.fiteditor

import eve.data.ChargeType
import ixlavik.fitting.Fit

internal class ChargeSelectionAction(
    private val fit: Fit,
    private val slotGroup: ModuleSlotGroup,
    private val undoRedoQueue: FitEditorUndoRedoQueue
): (ChargeType?, Boolean) -> Unit {
    override fun invoke(chargeType: ChargeType?, triggerCarouselAnimation: Boolean) {
        // When setChargeAction yields null, nothing is performed or queued.
        setChargeAction(fit, slotGroup, chargeType)?.let {
            undoRedoQueue.performAndAppend(it.withCarouselAnimation(triggerCarouselAnimation))
        }
    }
}
