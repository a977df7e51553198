/*
 * Declares the fit editor's undo/redo queue, whose actions all take a FitEditorUndoRedoContext,
 * and lets callers opt out of restoring the selection on three methods.
 */
package ixlavik.ui.fiteditor

import ixlavik.utils.UndoRedoAction
import ixlavik.utils.UndoRedoQueue

/**
 * Acts similar to [UndoRedoQueue] but also restores selection based on action.
 */
interface FitEditorUndoRedoQueue {
    fun performAndAppend(
        action: UndoRedoAction<in FitEditorUndoRedoContext>,
        restoreSelection: Boolean = true,
    )

    /**
     * The merge lambda gets the previous action and returns an action paired with a Boolean, and
     * this method has no restoreSelection option.
     */
    fun performAndMergeOrAppend(
        merge: (prevAction: UndoRedoAction<in FitEditorUndoRedoContext>) -> Pair<
                    UndoRedoAction<in FitEditorUndoRedoContext>,
                    Boolean
                >,
    )

    fun performAndAppendComposite(
        restoreSelection: Boolean = true,
        block: suspend UndoRedoQueue.CompositeUndoRedoScope<FitEditorUndoRedoContext>.() -> Unit
    )

    fun append(
        action: UndoRedoAction<in FitEditorUndoRedoContext>,
        restoreSelection: Boolean = true,
    )
}
