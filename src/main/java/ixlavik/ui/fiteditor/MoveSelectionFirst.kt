/*
 * Callable action that delegates to the selection model's selectFirst and returns its Boolean.
 */
package ixlavik.ui.fiteditor

class MoveSelectionFirst(private val selectionModel: SlotSelectionModel) : () -> Boolean {
    override fun invoke(): Boolean = selectionModel.selectFirst()
}
