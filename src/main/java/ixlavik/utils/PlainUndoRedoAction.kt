package ixlavik.utils

/**
 * An [UndoRedoAction] that doesn't use its context.
 */
abstract class PlainUndoRedoAction : UndoRedoAction<Any?> {

  /**
   * Both overrides ignore the context and delegate to the plain variants.
   */
  context(Any?)
  override suspend fun perform() {
    plainPerform()
  }

  abstract suspend fun plainPerform()

  context(Any?)
  override suspend fun revert() {
    plainRevert()
  }

  abstract suspend fun plainRevert()
}
