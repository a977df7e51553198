/*
 * Keeps a linear undo/redo history of actions, each run against a context fetched fresh from
 * contextProvider for every perform or revert. Actions before index are applied and those from
 * index on are undone; undo reverts the one just before index, redo re-performs the one at index.
 * Recording a new action, whether plain, merged with the last applied one, or a composite of
 * steps, drops the undone tail first.
 */
package ixlavik.utils

class UndoRedoQueue<C>(
    val contextProvider: () -> C
) {

    private val actions = mutableListOf<UndoRedoAction<in C>>()

    // Number of actions from the start of the list that are currently applied
    private var index = 0

    suspend fun performAndAppend(action: UndoRedoAction<in C>) {
        with(contextProvider()) {
            action.perform()
        }
        // Recording happens only after perform returns, so an action whose perform throws is never
        // added.
        append(action)
    }

    suspend fun performAndMergeOrAppend(
        merge: (UndoRedoAction<in C>?) -> Pair<UndoRedoAction<in C>, Boolean>
    ) {
        // Merge sees the last applied action, or null when index is 0. For example, with 5 actions
        // and index 3, it gets actions[2]; replace lowers index to 2, append removes entries 2 to
        // 4 and adds the merged action, and index returns to 3. The replaced action is not
        // reverted.
        val (action, replace) = merge(actions.getOrNull(index - 1))
        if (replace) {
            check(index != 0) { "No last action; it can't be replaced" }
            index--
        }
        performAndAppend(action)
    }

    fun append(action: UndoRedoAction<in C>) {
        // Appending discards any actions that were undone
        actions.removeTailFrom(index)
        actions.add(action)
        index++
    }

    suspend fun undo(): Boolean {
        if (index == 0) {
            return false
        }
        with(contextProvider()) {
            actions[index - 1].revert()
        }
        index--
        return true
    }

    suspend fun redo(): Boolean {
        if (index == actions.size) {
            return false
        }
        with(contextProvider()) {
            actions[index].perform()
        }
        index++
        return true
    }

    fun isEmpty(): Boolean {
        return actions.isEmpty()
    }

    fun clear() {
        actions.clear()
        index = 0
    }

    suspend fun performAndAppendComposite(block: suspend CompositeUndoRedoScope<C>.() -> Unit) {
        val steps = mutableListOf<UndoRedoAction<in C>>()
        val scope = object : CompositeUndoRedoScope<C> {
            override suspend fun performAndAddStep(action: UndoRedoAction<in C>) {
                with(contextProvider()) {
                    action.perform()
                }
                steps.add(action)
            }
        }
        scope.block()
        // A block that added no steps records nothing, so undo never lands on an empty entry.
        if (steps.isEmpty()) {
            return
        }
        val compositeAction = object : UndoRedoAction<C> {
            context(C)
            override suspend fun perform() {
                steps.forEach { action ->
                    action.perform()
                }
            }

            // Steps are reverted in the opposite order to how they were performed
            context(C)
            override suspend fun revert() {
                // reversed() makes a copy, leaving steps in performing order for a later redo.
                steps.reversed().forEach { action ->
                    action.revert()
                }
            }
        }
        append(compositeAction)
    }

    interface CompositeUndoRedoScope<C> {
        suspend fun performAndAddStep(action: UndoRedoAction<in C>)
    }
}
