/*
 * On dispose, clears the saved undo-redo context only while it still holds this one, leaving any
 * newer context intact.
 */
package ixlavik.ui.fiteditor

import androidx.compose.runtime.DisposableEffectResult

class UndoRedoContextDisposable(
    private val savedState: FitEditorFitSavedState,
    private val context: FitEditorUndoRedoContext,
) : DisposableEffectResult {
    override fun dispose() {
        savedState.undoRedoQueueContext.compareAndSet(context, null)
    }
}
