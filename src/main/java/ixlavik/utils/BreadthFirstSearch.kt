package ixlavik.utils

/** Perform a breadth-first search algorithm through the object graph, starting with the specified elements, and then running the [action] on each [T].
 * The graph traversal is made to impose an order on the action calls, like how [forEach] does.
 * The search algorithm consults the [childrenOf] function to descend what the “children” of a node are.
 * For trees, the search can be optimized by setting [isTree] to true.
 * For graphs, the search guards the performance cost by memoizing the previously-visited nodes and skipping them when they are visited again.
 * The [action] is not invoked on a node that has been encountered before.
 *
 * It is expected that the “children” of each node does not change during the execution of this function. */
public inline fun <T> Collection<T>.inBfsOrder(
	crossinline childrenOf: (T) -> Iterable<T>,
	isTree: Boolean = false,
	initialQueueCapacity: Int = 0,
	action: (T) -> Unit,
) {
	// The queue starts with every root in the given order, so all roots are visited before any
	// child. Duplicate roots are queued as many times as they appear.
	val queueToGo = ArrayDeque<T>(initialQueueCapacity).also { it.addAll(this) }
	// Roots are marked explored from the start, so a child equal to a root is never queued again.
	// With isTree, nothing is tracked.
	val alreadyExploredSet = if (isTree) null else this.toMutableSet()

	while (queueToGo.isNotEmpty()) {
		// removeFirst makes the queue FIFO, so nodes come level by level. Root A with children B
		// and C, where B has child D, runs A, B, C, D.
		queueToGo.removeFirst().let { current ->
			action(current)
			alreadyExploredSet?.add(current)
			// Children are marked as explored once queued, so a node reachable from several parents is queued only once
			for (child in childrenOf(current)) {
				// Without the set, a node reached through two paths is visited twice, and a cycle
				// never ends. That is why isTree suits only real trees.
				if (alreadyExploredSet == null || alreadyExploredSet.add(child)) queueToGo.add(child)
			}
		}
	}
}

/** See the overload of this function for [Collection]. */
public inline fun <T> T.inBfsOrder(
	crossinline childrenOf: (T) -> Iterable<T>,
	isTree: Boolean = false,
	initialQueueCapacity: Int = 0,
	action: (T) -> Unit,
) = listOf(this).inBfsOrder(childrenOf, isTree, initialQueueCapacity, action)

/** Perform a breadth-first search algorithm through the object graph, starting with the specified elements, returning a sequence of nodes fetched in BFS order.
 * The search algorithm consults the [childrenOf] function to descend what the “children” of a node are.
 * For trees, the search can be optimized by setting [isTree] to true.
 * For graphs, the search guards the performance cost by memoizing the previously-visited nodes and skipping them when they are visited again.
 * A node that has been encountered before is not yielded again.
 *
 * It is expected that the “children” of each node does not change during the execution of this function.*/
public inline fun <T> Collection<T>.bfsSequence(crossinline childrenOf: (T) -> Iterable<T>, isTree: Boolean = false, initialQueueCapacity: Int = 0): Sequence<T> = sequence {
	// The body runs lazily, so children are fetched only as far as the consumer pulls. Every new
	// iteration of the sequence restarts from the roots.
	val queueToGo = ArrayDeque<T>(initialQueueCapacity).also { it.addAll(this@bfsSequence) }
	val alreadyExploredSet = if (isTree) null else this@bfsSequence.toMutableSet()

	while (queueToGo.isNotEmpty()) {
		queueToGo.removeFirst().let { current ->
			yield(current)
			alreadyExploredSet?.add(current)
			// Children are marked as explored once queued, so a node reachable from several parents is queued only once
			for (child in childrenOf(current)) {
				// Same rule as the eager version: with isTree, a shared node is yielded once per
				// path.
				if (alreadyExploredSet == null || alreadyExploredSet.add(child)) queueToGo.add(child)
			}
		}
	}
}

/** See the overload of this function for [Collection]. */
public inline fun <T> T.bfsSequence(crossinline childrenOf: (T) -> Iterable<T>, isTree: Boolean = false, initialQueueCapacity: Int = 0): Sequence<T> =
	listOf(this).bfsSequence(childrenOf, isTree, initialQueueCapacity)
