/*
 * Merges several undo/redo actions into one. Perform runs them in the given order and revert
 * undoes them in reverse, so later steps are undone before the earlier steps they may rely on.
 */
package ixlavik.utils

fun <C> groupUndoRedoActions(actions: List<UndoRedoAction<C>>): UndoRedoAction<C> = object : UndoRedoAction<C> {
    context(C)
    override suspend fun perform() = actions.forEach { it.perform() }

    context(C)
    override suspend fun revert() = actions.asReversed().forEach { it.revert() }
}

/**
 * Null actions are skipped in both directions, so callers can pass optional steps directly.
 */
fun <C> undoRedoTogether(
    action1: UndoRedoAction<C>?,
    action2: UndoRedoAction<C>?,
    action3: UndoRedoAction<C>? = null
): UndoRedoAction<C> = object : UndoRedoAction<C> {
    context(C)
    override suspend fun perform() {
        action1?.perform()
        action2?.perform()
        action3?.perform()
    }

    context(C)
    override suspend fun revert() {
        action3?.revert()
        action2?.revert()
        action1?.revert()
    }
}
