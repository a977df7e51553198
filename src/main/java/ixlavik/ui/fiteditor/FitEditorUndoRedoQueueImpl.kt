/*
 * Adapts a generic undo/redo queue to the fit editor and can pair each recorded change with a step
 * that puts the selection back to the index selected when the change was recorded. The perform
 * methods block the calling thread with runBlocking around the delegate's suspend calls. Composite
 * blocks run through a wrapper scope, so a step failing with FitEditorUndoRedoActionFailed shows
 * its error message instead of throwing. When asked for, the selection step is added before the
 * block's own steps.
 */
package ixlavik.ui.fiteditor

import kotlinx.coroutines.runBlocking
import ixlavik.utils.UndoRedoAction
import ixlavik.utils.UndoRedoQueue
import ixlavik.utils.undoRedoTogether

/**
 * selectedIndex is read each time a restoring action is built, so the index saved is the one
 * current at that moment, not at undo time.
 */
internal class FitEditorUndoRedoQueueImpl(
    private val selectedIndex: () -> Int?,
    val delegate: UndoRedoQueue<FitEditorUndoRedoContext>,
) : FitEditorUndoRedoQueue {
    private fun currentlySelectedIndex(): Int? = selectedIndex.invoke()

    fun restoreSelectionAction(): UndoRedoAction<FitEditorUndoRedoContext> {
        // Captured once here; perform and revert both select this same value, including null.
        val selectedIndex = currentlySelectedIndex()
        // Puts the selection back to the index that was selected when this action was created
        return object : UndoRedoAction<FitEditorUndoRedoContext> {
            context(FitEditorUndoRedoContext)
            override suspend fun perform() {
                selectIndex(selectedIndex)
            }

            context(FitEditorUndoRedoContext)
            override suspend fun revert() {
                selectIndex(selectedIndex)
            }
        }
    }

    override fun performAndAppend(
        action: UndoRedoAction<FitEditorUndoRedoContext>,
        restoreSelection: Boolean,
    ) = performAndAppendCompositeRestoringSelection(restoreSelection) {
        performAndAddStep(action)
    }

    /**
     * No selection step is added on this path. The !! throws NullPointerException if the delegate
     * passes null to the merge function.
     */
    override fun performAndMergeOrAppend(merge: (UndoRedoAction<FitEditorUndoRedoContext>) -> Pair<UndoRedoAction<FitEditorUndoRedoContext>, Boolean>) = runBlocking {
        delegate.performAndMergeOrAppend { merge(it!!) }
    }

    override fun performAndAppendComposite(
        restoreSelection: Boolean,
        block: suspend UndoRedoQueue.CompositeUndoRedoScope<FitEditorUndoRedoContext>.() -> Unit,
    ) =
        performAndAppendCompositeRestoringSelection(restoreSelection, block)

    private fun performAndAppendCompositeRestoringSelection(
        restoreSelection: Boolean,
        block: suspend UndoRedoQueue.CompositeUndoRedoScope<FitEditorUndoRedoContext>.() -> Unit,
    ) = runBlocking {
        delegate.performAndAppendComposite {
            // Added first, so the restoring step runs before any step the block adds.
            if (restoreSelection)
                performAndAddStep(restoreSelectionAction())
            exceptionCatchingCompositeUndoRedoScope(this).block()
        }
    }

    /**
     * The action is only recorded, not performed; the selection index is captured now and combined
     * with it through undoRedoTogether.
     */
    override fun append(action: UndoRedoAction<FitEditorUndoRedoContext>, restoreSelection: Boolean) {
        delegate.append(
            if (restoreSelection) undoRedoTogether(restoreSelectionAction(), action) else action,
        )
    }

    /**
     * Wraps the scope so that steps failing with [FitEditorUndoRedoActionFailed] show their error message instead of
     * propagating the exception.
     */
    private fun exceptionCatchingCompositeUndoRedoScope(
        delegateScope: UndoRedoQueue.CompositeUndoRedoScope<FitEditorUndoRedoContext>
    ): UndoRedoQueue.CompositeUndoRedoScope<FitEditorUndoRedoContext> =
        object : UndoRedoQueue.CompositeUndoRedoScope<FitEditorUndoRedoContext> {
            override suspend fun performAndAddStep(action: UndoRedoAction<FitEditorUndoRedoContext>) {
                delegateScope.performAndAddStep(
                    object : UndoRedoAction<FitEditorUndoRedoContext> {
                        context(FitEditorUndoRedoContext)
                        // Only FitEditorUndoRedoActionFailed is caught; its message is shown and
                        // perform returns normally. Any other exception still propagates.
                        override suspend fun perform() = try {
                            action.perform()
                        } catch (e: FitEditorUndoRedoActionFailed) {
                            showError(e.errorMessage)
                        }

                        context(FitEditorUndoRedoContext)
                        override suspend fun revert() = try {
                            action.revert()
                        } catch (e: FitEditorUndoRedoActionFailed) {
                            showError(e.errorMessage)
                        }
                    }
                )
            }
        }


}
