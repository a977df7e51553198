/*
 * Callable action that delegates to the selection model's selectPreviousSection and returns its
 * Boolean.
 */
package ixlavik.ui.fiteditor

class MoveSelectionPreviousSection(private val selectionModel: SlotSelectionModel) : () -> Boolean {
    override fun invoke(): Boolean = selectionModel.selectPreviousSection()
}
