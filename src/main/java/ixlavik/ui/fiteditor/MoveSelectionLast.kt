/*
 * Callable action that delegates to the selection model's selectLast and returns its Boolean.
 */
package ixlavik.ui.fiteditor

class MoveSelectionLast(private val selectionModel: SlotSelectionModel) : () -> Boolean {
    override fun invoke(): Boolean = selectionModel.selectLast()
}
