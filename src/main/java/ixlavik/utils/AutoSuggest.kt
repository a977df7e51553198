package ixlavik.utils

import kotlin.reflect.KProperty
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking

/**
 * Suggests items for a query; null when it has no suggestions to make for it.
 */
typealias AutoSuggest<T> = suspend (query: String) -> List<T>?

fun <T> AutoSuggest(autoSuggest: AutoSuggest<T>): AutoSuggest<T> = autoSuggest

/**
 * Finds items by the words of their texts: an item matches when each word of the query is the
 * start of a word of one of its texts, ignoring case; "sh ext" finds "Large Shield Extender II".
 */
class StringSearch<T> {
    /**
     * There is one entry per addItem call, so an item added with several texts has several
     * entries.
     */
    private val entries = mutableListOf<Pair<T, List<String>>>()

    fun addItem(item: T, text: String) {
        entries.add(item to text.words())
    }

    /**
     * The matching items in the order they were first added; null for a query without words.
     */
    suspend fun query(text: String): List<T>? {
        // A query with no words returns null from query itself rather than an empty list.
        val queryWords = text.words().ifEmpty { return null }
        // Distinct, because an item added with more than one text, such as its initials, can match
        // through several entries.
        return entries
            .filter { (_, words) -> queryWords.all { queryWord -> words.any { it.startsWith(queryWord) } } }
            .map { it.first }
            .distinct()
    }
}

/**
 * Lowercases the text and splits it on runs of anything other than letters and digits. For
 * example, "Large Shield-Extender II" gives [large, shield, extender, ii].
 */
private fun String.words() = lowercase().split(Regex("[^\\p{L}\\p{N}]+")).filter { it.isNotEmpty() }

/**
 * Suggests the items whose [itemToString] texts match the query as [StringSearch] matches them,
 * ordered by [comparator]. With [matchInitials], a query also matches the initials of the text
 * ("lse" for "Large Shield Extender"). A query shorter than [minQueryLength] gets no suggestions.
 */
fun <T> Iterable<T>.autoSuggest(
    minQueryLength: Int,
    itemToString: (T) -> String,
    comparator: Comparator<in T>? = null,
    matchInitials: Boolean = false,
): suspend (String) -> List<T> {
    val search = StringSearch<T>()
    // Items are added in [comparator] order, and query keeps insertion order, so results come out
    // sorted.
    for (item in if (comparator == null) this else sortedWith(comparator)) {
        val text = itemToString(item)
        search.addItem(item, text)
        if (matchInitials) {
            // The initials are added as one word. For example, "Large Shield Extender II" gives
            // "lsei", which the query "lse" matches as a prefix.
            search.addItem(item, text.words().joinToString("") { it.take(1) })
        }
    }
    // The length check uses the trimmed query. A query with no words returns null, which becomes
    // an empty list here.
    return { query ->
        if (query.trim().length < minQueryLength) emptyList() else search.query(query) ?: emptyList()
    }
}

fun <T> (suspend (String) -> List<T>).filterResults(predicate: (T) -> Boolean): suspend (String) -> List<T> =
    { query -> this(query).filter(predicate) }

/**
 * A blank query gets items() instead of being passed on.
 */
fun <T> (suspend (String) -> List<T>).onEmptyQueryReturn(items: () -> List<T>): suspend (String) -> List<T> =
    { query -> if (query.isBlank()) items() else this(query) }

/**
 * Starts computing [block] on a background thread.
 */
fun <T> onBackgroundThread(block: suspend CoroutineScope.() -> T): Deferred<T> =
    CoroutineScope(Dispatchers.Default).async(block = block)

/**
 * The value, waiting (blocking the thread) until it is computed.
 */
fun <T> Deferred<T>.getOrWaitForCompleted(): T = runBlocking { await() }

/**
 * Lets `val x by deferred` read the result; every read goes through runBlocking, which returns at
 * once after completion.
 */
operator fun <T> Deferred<T>.getValue(thisRef: Any?, property: KProperty<*>): T = getOrWaitForCompleted()
