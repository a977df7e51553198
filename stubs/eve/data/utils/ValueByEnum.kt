// Replacement for the game data library (eve.data.utils): a value for each constant of an enum.
package eve.data.utils

/**
 * Holds one value for each constant of the enum [K].
 */
class ValueByEnum<K : Enum<K>, out V>(private val keys: List<K>, val values: List<V>) {
    operator fun get(key: K): V = values[key.ordinal]

    override fun toString() = keys.zip(values).toString()
}

inline fun <reified K : Enum<K>, V> valueByEnum(valueOf: (K) -> V): ValueByEnum<K, V> {
    val keys = enumValues<K>().toList()
    return ValueByEnum(keys, keys.map(valueOf))
}

inline fun <T, reified K : Enum<K>> Iterable<T>.groupByEnum(key: (T) -> K): ValueByEnum<K, List<T>> {
    val groups = groupBy(key)
    return valueByEnum { groups[it].orEmpty() }
}

inline fun <reified K : Enum<K>, V, R> ValueByEnum<K, V>.mapValues(transform: (V) -> R): ValueByEnum<K, R> =
    valueByEnum { transform(get(it)) }
