package ixlavik.utils

/**
 * An action that can be performed, and then reverted, within a context of type [C].
 */
interface UndoRedoAction<in C> {
    /**
     * Both methods need a [C] in scope. Because C is declared `in`, an action for a wider context
     * can be used where a narrower one is expected.
     */
    context(C)
    suspend fun perform()

    context(C)
    suspend fun revert()
}
