// Replacement for the maker's Compose widgets library (compose.widgets): single-item selection models.
package compose.widgets

import androidx.compose.foundation.background
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import compose.input.onMousePress

/**
 * The selection of at most one index of a list; [selectedIndex] is Compose state. Subclasses bound
 * the indices ([maxSelectableIndex]) and may make some unselectable ([isSelectable]).
 */
open class SingleItemSelectionModel(initialSelectedIndex: Int? = null) {

    var selectedIndex: Int? by mutableStateOf(initialSelectedIndex)
        private set

    /**
     * Unbounded unless overridden.
     */
    open val maxSelectableIndex: Int
        get() = Int.MAX_VALUE

    open fun isSelectable(index: Int) = true

    /**
     * Selects the index if it is in range and selectable; otherwise nothing changes.
     */
    open fun selectIndex(index: Int) {
        if (index in 0..maxSelectableIndex && isSelectable(index))
            selectedIndex = index
    }

    open fun deselectIndex(index: Int) {
        if (selectedIndex == index)
            selectedIndex = null
    }

    open fun clearSelection() {
        selectedIndex = null
    }

    /**
     * Selects the first selectable index of [indices]; returns whether there was one.
     */
    private fun selectFirstSelectableOf(indices: IntProgression): Boolean {
        val index = indices.firstOrNull(::isSelectable) ?: return false
        selectIndex(index)
        return true
    }

    /**
     * These return whether a (new) index was selected; previous and next need a selection to move from.
     */
    open fun selectPrevious() = selectedIndex?.let { selectFirstSelectableOf(it - 1 downTo 0) } ?: false

    open fun selectNext() = selectedIndex?.let { selectFirstSelectableOf(it + 1..maxSelectableIndex) } ?: false

    open fun selectFirst() = selectFirstSelectableOf(0..maxSelectableIndex)

    open fun selectLast() = selectFirstSelectableOf(maxSelectableIndex downTo 0)
}

/**
 * A selection of one of [items].
 */
class SingleItemListSelectionModel<T>(
    val items: List<T>,
    anchorIndex: Int? = null,
) : SingleItemSelectionModel(anchorIndex) {

    override val maxSelectableIndex: Int
        get() = items.lastIndex

    fun selectedItem(): T? = selectedIndex?.let { items.getOrNull(it) }
}

private class BoundedSelectionModel(initialSelectedIndex: Int?) : SingleItemSelectionModel(initialSelectedIndex) {
    override var maxSelectableIndex = 0
}

/**
 * A selection model of indices up to [maxIndex], which follows the latest [maxIndex] passed.
 */
@Composable
fun rememberSingleItemSelectionModel(initialSelectedIndex: Int?, maxIndex: Int): SingleItemSelectionModel =
    remember { BoundedSelectionModel(initialSelectedIndex) }.also { it.maxSelectableIndex = maxIndex }

/**
 * A selection model of [items], replaced (with nothing selected) when the list changes.
 */
@Composable
fun <T> rememberSingleItemSelectionModel(items: List<T>) = remember(items) { SingleItemListSelectionModel(items) }

/**
 * A model whose selection stays at [selectedIndex]: selecting an index of [selectableIndices] only
 * reports it to [onSelectIndex], whose owner is expected to pass the new index back in.
 */
fun unmodifiableSelectionModel(
    selectedIndex: Int,
    onSelectIndex: (Int) -> Boolean,
    selectableIndices: IntRange,
): SingleItemSelectionModel = object : SingleItemSelectionModel(selectedIndex) {
    override val maxSelectableIndex: Int
        get() = selectableIndices.last

    override fun isSelectable(index: Int) = index in selectableIndices

    override fun selectIndex(index: Int) {
        if (isSelectable(index))
            onSelectIndex(index)
    }

    override fun deselectIndex(index: Int) = Unit

    override fun clearSelection() = Unit
}

/**
 * Moves the selection with the arrow keys (one item), Page Up / Page Down ([pageSize] items) and
 * Home / End (first / last item) while this element or one inside it is focused.
 */
fun Modifier.moveSelectionWithKeys(
    selectionModel: SingleItemSelectionModel,
    pageSize: () -> Int = { 10 },
) = onKeyEvent { event ->
    if (event.type != KeyEventType.KeyDown) return@onKeyEvent false
    when (event.key) {
        Key.DirectionUp -> selectionModel.selectPrevious()
        Key.DirectionDown -> selectionModel.selectNext()
        Key.PageUp -> repeat(pageSize()) { selectionModel.selectPrevious() }
        Key.PageDown -> repeat(pageSize()) { selectionModel.selectNext() }
        Key.MoveHome -> selectionModel.selectFirst()
        Key.MoveEnd -> selectionModel.selectLast()
        else -> return@onKeyEvent false
    }
    true
}

/**
 * Makes the element (a row or list item) select [index] when pressed, highlighted while selected.
 */
internal fun Modifier.selectsIndex(selectionModel: SingleItemSelectionModel, index: Int) = composed {
    background(
        if (selectionModel.selectedIndex == index) MaterialTheme.colors.primary.copy(alpha = 0.2f)
        else Color.Transparent
    ).onMousePress { selectionModel.selectIndex(index) }
}
