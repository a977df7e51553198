package ixlavik.utils

/** Create a list consisting of [size] number of null. */
public fun <T> nulls(size: Int): List<T?> = Nulls(size)

/** Execute the specified [action] (which also receives the index of the element as an argument) with the non-null iterable elements. */
public inline fun <T> Iterable<T>.forEachNonNullIndexed(action: (index: Int, T) -> Unit) = forEachIndexed { index, element -> element?.let { action(index, it) } }

/** Remove the elements starting from the selected [fromIndex] up until the last element. */
public fun <T> MutableList<T>.removeTailFrom(fromIndex: Int) = subList(fromIndex, size).clear()

/** Return `null` if the element is not present in the collection; otherwise return the index of the element. */
public fun <T> Collection<T>.indexOfOrNull(element: T): Int? = indexOf(element).takeUnless { it == -1 }

/** Add the specified [item] to the receiving [MutableCollection] if the [item] is not `null`. Return `null` when nothing were added; otherwise return the value returned by [MutableCollection.add]. */
public fun <T> MutableCollection<T>.addNotNull(item: T?) = item?.let(this::add)

/** Returns the sum of all values produced by [selector] function applied to each element in the collection. */
@OverloadResolutionByLambdaReturnType
public inline fun <T> Iterable<T>.sumOfInts(selector: T.() -> Int): Int {
	// Int addition wraps silently on overflow. An empty iterable sums to 0.
	var sum = 0
	for (element in this) {
		sum += element.selector()
	}
	return sum
}

/** Return a list of size at least [length] with the values from the receiving list filled into the elements left-to-right, and filled the rest with the specified [padValue] when the source list is not long enough. */
public fun <T> List<T>.padEnd(length: Int, padValue: T): List<T> = buildList {
	addAll(this@padEnd)
	// A list already at least length long is copied unchanged and never truncated. [1,
	// 2].padEnd(4, 0) gives [1, 2, 0, 0].
	while (this.size < length) {
		this.add(padValue)
	}
}

/** Return a nullable list of size at least [length] with the values from the receiving list filled into the elements left-to-right, and filled the rest with `null` when the source list is not long enough. */
public fun <T> List<T>.padEnd(length: Int): List<T?> = (this as List<T?>).padEnd(length, null)

/** Map the specified [keySelector] function through each of the element of the receiving iterable, with its return value being used as the map key if not `null`.
 *
 * Like [associateBy] but ignoring the `null` key values. */
public inline fun <T, K : Any> Iterable<T>.associateByNotNullKey(keySelector: (T) -> K?): Map<K, T> {
	// LinkedHashMap keeps keys in the order they first appear.
	val destination = LinkedHashMap<K, T>()
	for (element in this) {
		val key = keySelector(element) ?: continue
		// On a duplicate key the later element wins, but the key keeps its first position. Null
		// keys were skipped above.
		destination[key] = element
	}
	return destination
}

/** Return a new [List] with the element at the specified [index] excluded. */
public fun <T> List<T>.withIndexRemoved(index: Int): List<T> = buildList(size - 1) { addAll(this@withIndexRemoved.subList(0, index)); addAll(this@withIndexRemoved.subList(index + 1, this@withIndexRemoved.size)) }

/** Return a [List] of the elements matching the specified [predicate] ([condition] is `true`) or of all original elements ([condition] is `false`). */
public inline fun <T> Collection<T>.filterIf(condition: Boolean, predicate: (T) -> Boolean): List<T> = if (condition) filter(predicate) else this as? List<T> ?: toList()

/** Swap the element at 2 [MutableList.indices] */
public fun <T> MutableList<T>.swap(index1: Int, index2: Int) {
	// Equal indices leave the list unchanged. An out-of-range index throws before anything is
	// written.
	val tmp = this[index1]
	this[index1] = this[index2]
	this[index2] = tmp
}

/** A list of [size] nulls, holding no storage for its elements. */
private class Nulls<T>(override val size: Int) : AbstractList<T?>() {
	override fun get(index: Int): T? {
		if (index !in 0 until size) throw IndexOutOfBoundsException("Index $index, size $size")
		return null
	}
}
