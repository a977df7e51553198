package ixlavik.utils

/**
 * Either a value of type [V] (a success) or an error of type [E] (a failure).
 */
@Suppress("UNCHECKED_CAST")
class ValueOrError<out V, out E> private constructor(
    private val valueOrError: Any?,
    val isSuccess: Boolean,
) {
    /**
     * Always the opposite of isSuccess.
     */
    val isFailure: Boolean
        get() = !isSuccess

    /**
     * On a failure, reading value throws, with the error in the exception message.
     */
    val value: V
        get() = if (isSuccess) valueOrError as V else throw IllegalStateException("Failure: $valueOrError")

    val failure: E
        get() = if (isFailure) valueOrError as E else throw IllegalStateException("Not a failure")

    /**
     * Null both on a failure and for a success whose value is itself null.
     */
    fun valueOrNull(): V? = if (isSuccess) valueOrError as V else null

    /**
     * This object itself, for callers that read the result of the operation that returned it.
     */
    val result: ValueOrError<V, E>
        get() = this

    companion object {
        /**
         * V and E often cannot be inferred from one argument, so callers give them explicitly.
         */
        fun <V, E> success(value: V) = ValueOrError<V, E>(value, true)

        fun <V, E> failure(error: E) = ValueOrError<V, E>(error, false)
    }
}
