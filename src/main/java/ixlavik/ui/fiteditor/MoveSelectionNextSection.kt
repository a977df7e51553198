/*
 * Callable action that delegates to the selection model's selectNextSection and returns its
 * Boolean.
 */
package ixlavik.ui.fiteditor

class MoveSelectionNextSection(private val selectionModel: SlotSelectionModel) : () -> Boolean {
    override fun invoke(): Boolean = selectionModel.selectNextSection()
}
