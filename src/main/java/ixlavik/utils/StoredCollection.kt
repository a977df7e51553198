package ixlavik.utils

import java.io.DataInput
import java.io.DataInputStream
import java.io.DataOutput
import java.io.DataOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption

/**
 * A collection of items kept in a file as a log: a header (the metadata format version, the user
 * metadata block and the item format version), then one record per change: an item added, an item
 * removed (by its index) or the user metadata replaced. Loading replays the log; a log holding
 * removals, replaced metadata or older formats is then rewritten in its compact, current form.
 */
class StoredCollection<M, T>(
    private val file: File,
    private val metadataSerializer: Serializer<M>,
    defaultMetadata: () -> M,
    metadataFormatVersionUpgrader: (metadata: M, formatVersion: Int) -> M,
    private val itemSerializer: Serializer<T>,
) {

    /**
     * Writes items in the format [itemFormatVersion], and reads them in that or any older format.
     */
    interface Serializer<T> {
        val itemFormatVersion: Int
        fun readItem(input: DataInput, formatVersion: Int): T
        fun writeItem(output: DataOutput, item: T)
    }

    private val items = mutableListOf<T>()

    /**
     * Assigned in both branches of init before any record is appended.
     */
    private var metadata: M

    init {
        if (!file.exists()) {
            metadata = defaultMetadata()
            // A new file gets only the header, with no records.
            rewrite()
        } else {
            // Set when the file holds removals, replaced metadata or an old format, so loading
            // must rewrite it.
            var compact = false
            metadata = try {
                DataInputStream(file.inputStream().buffered()).use { input ->
                    val metadataVersion = input.readInt()
                    // Metadata is read in the version recorded in the header, not the current one.
                    var meta = metadataSerializer.readItem(input, metadataVersion)
                    val itemVersion = input.readInt()
                    while (true) {
                        // A tag of -1 means a clean end of file. A record cut off in the middle
                        // throws instead and is reported below as corruption.
                        when (val tag = input.read()) {
                            -1 -> break
                            // Items are read in the header's item version, even when it is older
                            // than the current one.
                            ADD -> items.add(itemSerializer.readItem(input, itemVersion))
                            // Indices refer to the list as it stood when the removal was written,
                            // so records must be replayed in file order.
                            REMOVE -> items.removeAt(input.readInt()).also { compact = true }
                            METADATA -> meta = metadataSerializer.readItem(input, metadataVersion).also { compact = true }
                            else -> throw IOException("Bad record tag $tag")
                        }
                    }
                    if (itemVersion != itemSerializer.itemFormatVersion) {
                        compact = true
                    }
                    // The upgrader runs once, on the last metadata read, after the whole log has
                    // been replayed.
                    if (metadataVersion == metadataSerializer.itemFormatVersion) meta else {
                        compact = true
                        metadataFormatVersionUpgrader(meta, metadataVersion)
                    }
                }
            } catch (e: Exception) {
                // Any failure while reading, such as a bad tag, a short record or a bad index, is
                // reported as one IOException that names the file.
                throw IOException("Corrupt file $file", e)
            }
            // The rewrite happens after the input stream is closed.
            if (compact) {
                rewrite()
            }
        }
    }

    /**
     * A copy of the items, in the order they were added.
     */
    fun items(): List<T> = items.toList()

    var userMetadata: M
        get() = metadata
        set(value) {
            metadata = value
            // Records are appended in the current formats. This matches the header, because
            // loading rewrites any file whose header versions differ.
            append(METADATA) { metadataSerializer.writeItem(it, value) }
        }

    fun add(item: T) {
        items.add(item)
        append(ADD) { itemSerializer.writeItem(it, item) }
    }

    /**
     * Removes the first item equal to [item]; returns whether there was one.
     */
    fun remove(item: T): Boolean {
        // Uses equals, so only the first equal item is removed.
        val index = items.indexOf(item)
        if (index >= 0) {
            removeAt(index)
        }
        return index >= 0
    }

    fun removeMatching(predicate: (T) -> Boolean) {
        // From the end, so the indices still to be removed stay valid
        for (index in items.indices.reversed()) {
            if (predicate(items[index])) {
                removeAt(index)
            }
        }
    }

    /**
     * The list changes first, then the record is appended with the same index that was removed.
     */
    private fun removeAt(index: Int) {
        items.removeAt(index)
        append(REMOVE) { it.writeInt(index) }
    }

    private fun append(tag: Int, write: (DataOutput) -> Unit) {
        // The file is opened in append mode and closed after each record, so each change has been
        // flushed by the time the call returns.
        DataOutputStream(FileOutputStream(file, true).buffered()).use {
            // The tag is one byte; loading reads it back with read(), which gives 0 to 255, or -1
            // at the end of the file.
            it.writeByte(tag)
            write(it)
        }
    }

    /**
     * Writes the whole collection to a new file, which then replaces the old one.
     */
    private fun rewrite() {
        // Creates the directory for the first write of a new file.
        file.absoluteFile.parentFile?.mkdirs()
        // The temporary file sits next to the target, in the same directory, so the move can be
        // atomic.
        val tempFile = File(file.path + ".tmp")
        DataOutputStream(tempFile.outputStream().buffered()).use { output ->
            output.writeInt(metadataSerializer.itemFormatVersion)
            metadataSerializer.writeItem(output, metadata)
            output.writeInt(itemSerializer.itemFormatVersion)
            for (item in items) {
                output.writeByte(ADD)
                itemSerializer.writeItem(output, item)
            }
        }
        // With ATOMIC_MOVE the file is replaced in one step: it is either the old log or the
        // complete new one. The move throws if the file system cannot do it atomically.
        Files.move(tempFile.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    }

    /**
     * These tag values are stored in existing files and must not change.
     */
    private companion object {
        const val ADD = 1
        const val REMOVE = 2
        const val METADATA = 3
    }
}
