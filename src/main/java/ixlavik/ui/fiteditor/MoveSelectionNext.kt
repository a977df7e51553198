/*
 * Callable action that delegates to the selection model's selectNext and returns its Boolean.
 */
package ixlavik.ui.fiteditor

class MoveSelectionNext(private val selectionModel: SlotSelectionModel) : () -> Boolean {
    override fun invoke(): Boolean = selectionModel.selectNext()
}
