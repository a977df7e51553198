/*
 * Provides DataInput and DataOutput helpers for the storage format: EVE ids, optional values and
 * length-prefixed lists. Each reader must mirror its writer byte for byte.
 */
package ixlavik.storage

import java.io.DataInput
import java.io.DataOutput

internal fun DataInput.readEveId(): Int = readInt()

/**
 * The layout is a boolean presence flag, followed by the id only when the flag is true.
 */
internal fun DataInput.readOptionalEveId(): Int? {
    val isPresent: Boolean = readBoolean()
    return if ( isPresent ) readEveId() else null
}

internal fun DataOutput.writeEveId(itemId: Int) {
    writeInt(itemId)
}

internal fun DataOutput.writeOptionalEveId(itemId: Int?) {
    writeBoolean(itemId != null)
    if ( itemId != null ) {
        writeEveId(itemId)
    }
}

internal fun DataInput.readOptionalInt(): Int? {
    return if ( readBoolean() ) readInt() else null
}

internal fun DataOutput.writeOptionalInt(value: Int?) {
    writeBoolean(value != null)
    if ( value != null ) {
        writeInt(value)
    }
}

/**
 * There is no presence flag here: null is written as NaN, so a stored NaN status also reads back
 * as null.
 */
internal fun DataInput.readOptionalSecurityStatus(): Float? {
    val status: Float = readFloat()
    return if ( status.isNaN() ) null else status
}

internal fun DataOutput.writeOptionalSecurityStatus(value: Float?) {
    writeFloat(value ?: Float.NaN)
}

/**
 * The int count comes first and then that many elements. A negative count makes the List
 * constructor throw.
 */
internal inline fun <T> DataInput.readList(readElement: DataInput.() -> T): List<T> = List(readInt()) { readElement() }

internal inline fun <T> DataOutput.writeList(items: Collection<T>, writeElement: DataOutput.(T) -> Unit) {
    writeInt(items.size)
    items.forEach { writeElement(it) }
}
