/*
 * Suspending identity adapter that returns the given value as is, null included.
 */
package ixlavik.ui.fiteditor

internal suspend fun passThroughValue(value: Any?): Any? {
    return value
}
