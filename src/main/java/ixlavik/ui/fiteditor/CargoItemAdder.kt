/*
 * Adds an amount of one item type to the fit's cargo, running it through the undo/redo queue.
 */
package ixlavik.ui.fiteditor

import eve.data.EveItemType
import ixlavik.fitting.Fit

internal class CargoItemAdder(
    private val undoRedoQueue: FitEditorUndoRedoQueue,
    private val fit: Fit,
) : (EveItemType, Int) -> Unit {

    /**
     * The action is built from the fit given at construction, so each adder serves one fit.
     */
    override fun invoke(itemType: EveItemType, amount: Int) {
        undoRedoQueue.performAndAppend(addCargoItemAction(fit, itemType, amount))
    }
}
