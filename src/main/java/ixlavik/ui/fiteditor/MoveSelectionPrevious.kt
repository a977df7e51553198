/*
 * Callable action that delegates to the selection model's selectPrevious and returns its Boolean.
 */
package ixlavik.ui.fiteditor

class MoveSelectionPrevious(private val selectionModel: SlotSelectionModel) : () -> Boolean {
    override fun invoke(): Boolean = selectionModel.selectPrevious()
}
