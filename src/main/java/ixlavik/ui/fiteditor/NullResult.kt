/*
 * Suspending adapter that ignores its Unit argument and always yields null.
 */
package ixlavik.ui.fiteditor

internal suspend fun nullResult(value: Unit): Any? {
    return null
}
