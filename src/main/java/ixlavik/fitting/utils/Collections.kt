package ixlavik.fitting.utils

/** Maps each element to its index. */
fun <T> Iterable<T>.associateWithIndex(): Map<T, Int> = withIndex().associate { it.value to it.index }
