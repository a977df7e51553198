/*
 * Keeps Compose-observable state for a list of fits: the fits, the list's scroll state, whether
 * the query is empty, a single-item selection and the fits being renamed or tag-edited. Assigning
 * a new list through the onSet hook swaps in a new selection model.
 */
package ixlavik.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import compose.widgets.SingleItemListSelectionModel

import ixlavik.FitHandle
import ixlavik.utils.onSet

@Stable
class FitListState(
    fitHandles: List<FitHandle>,
    val lazyListState: LazyListState,
    isQueryEmpty: Boolean,
) {
    // Replacing the list resets the selection to the first fit, if there is one
    var fitHandles: List<FitHandle> by mutableStateOf(fitHandles).onSet { updatedFitHandles ->
        selectionModel =
            SingleItemListSelectionModel(
                items = updatedFitHandles,
                anchorIndex = if (updatedFitHandles.isEmpty()) null else 0,
            )
    }
    var isQueryEmpty: Boolean by mutableStateOf(isQueryEmpty)
    /**
     * Built from the constructor's list with no anchorIndex given; within this class, only the
     * fitHandles hook assigns a new one.
     */
    var selectionModel: SingleItemListSelectionModel<FitHandle> by mutableStateOf(SingleItemListSelectionModel(fitHandles))
        private set

    var fitHandleBeingRenamed: FitHandle? by mutableStateOf(null)
    var fitHandleForTagEditing: FitHandle? by mutableStateOf(null)
}
