/*
 * Keeps the saved fits and skill sets in memory, keyed by id, and mirrors every change into a
 * persistent StoredCollection without making callers wait for storage. The init block loads both
 * maps from the collection's items and seeds the id counters from its metadata. Each public
 * mutation updates the maps at once and then sends an IoCommand down a bounded channel. A single
 * background coroutine on the IO dispatcher applies those commands in the order they were sent.
 * close stops new adds and deletes and closes the channel, and the writer then finishes the
 * commands already queued.
 */
package ixlavik.storage

import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ixlavik.utils.StoredCollection

class FittingRepository internal constructor(
    private val storedCollection: StoredCollection<FitRepoMetadata, FitRepoItem>
) {
    /**
     * Volatile so that a close on one thread is seen by checkNotClosed running on another.
     */
    @Volatile
    private var closed: Boolean = false

    /**
     * With a capacity of 20, send suspends while 20 commands are waiting, so callers cannot run
     * far ahead of the writer.
     */
    private val ioCommands = Channel<IoCommand>(capacity = 20)

    /**
     * Exposes a live view of the map's values rather than a copy, so it reflects later adds and
     * deletes.
     */
    val fits: Collection<StoredFit>
        get() = fitById.values
    private val fitById: MutableMap<Int, StoredFit>
    /**
     * Seeded from the stored maxFitId rather than the highest loaded id, so ids of deleted fits
     * are never handed out again.
     */
    private val highestFitId: AtomicInteger

    val skillSets: Collection<StoredSkillSet>
        get() = skillSetById.values
    private val skillSetById: MutableMap<Int, StoredSkillSet>
    private val highestSkillSetId: AtomicInteger

    init {
        // Sorting before associateBy gives an insertion-ordered map, so fits iterates in ascending
        // id order. With duplicate ids the last item wins, and a stored fit without an id makes
        // the !! throw.
        fitById =
            storedCollection.items()
                .mapNotNull { item ->
                    when (item) {
                        is FitRepoItem.Fit -> item.storedFit
                        else -> null
                    }
                }
                .sortedBy { item -> item.id }
                .associateBy { storedFit -> storedFit.id!! }
                .toMutableMap()
        highestFitId = AtomicInteger(storedCollection.userMetadata.maxFitId)

        skillSetById =
            storedCollection.items()
                .mapNotNull { item ->
                    when (item) {
                        is FitRepoItem.SkillSet -> item.storedSkillSet
                        else -> null
                    }
                }
                .sortedBy { item -> item.id }
                .associateBy { storedSkillSet -> storedSkillSet.id!! }
                .toMutableMap()
        highestSkillSetId = AtomicInteger(storedCollection.userMetadata.maxSkillSetId)

        // Applies queued changes to the stored collection, one at a time, until the channel is closed
        CoroutineScope(Dispatchers.IO).launch {
            // The loop suspends while the channel is empty and ends only after close, once every
            // queued command has been handled.
            for (command in ioCommands) {
                when (command) {
                    is IoCommand.WriteNewFit -> {
                        val id = command.storedFit.id ?: error("Can't write fit with no id")
                        val userMetadata = storedCollection.userMetadata
                        // The metadata maximum only ever rises. For example, with maxFitId at 7,
                        // writing fit 8 stores 8, while a later write of fit 5 leaves it at 8.
                        if (id > userMetadata.maxFitId) {
                            storedCollection.userMetadata = userMetadata.copy(maxFitId = id)
                        }
                        storedCollection.add(command.storedFit.asRepoItem())
                    }

                    is IoCommand.DeleteFits -> {
                        // Only fit items whose id is in the set are removed, and skill set items
                        // are never matched.
                        storedCollection.removeMatching { storedCollectionItem ->
                            when (storedCollectionItem) {
                                is FitRepoItem.Fit -> storedCollectionItem.storedFit.id in command.fitIds
                                else -> false
                            }
                        }
                    }

                    is IoCommand.ReplaceFit -> {
                        // Removal matches the item built from replacedFit, so replacedFit must be
                        // the fit as last stored.
                        storedCollection.remove(command.replacedFit.asRepoItem())
                        storedCollection.add(command.newFit.asRepoItem())
                    }

                    is IoCommand.WriteNewSkillSet -> {
                        val id = command.storedSkillSet.id ?: error("Can't write skill set with no id")
                        val userMetadata = storedCollection.userMetadata
                        if (id > userMetadata.maxSkillSetId) {
                            storedCollection.userMetadata = userMetadata.copy(maxSkillSetId = id)
                        }
                        storedCollection.add(command.storedSkillSet.asRepoItem())
                    }

                    is IoCommand.DeleteSkillSets -> {
                        storedCollection.removeMatching { storedCollectionItem ->
                            when (storedCollectionItem) {
                                is FitRepoItem.SkillSet -> storedCollectionItem.storedSkillSet.id in command.skillSetIds
                                else -> false
                            }
                        }
                    }

                    is IoCommand.ReplaceSkillSet -> {
                        // As with fits, replacedSkillSet must equal the item as last stored, or
                        // the add leaves two copies.
                        storedCollection.remove(command.replacedSkillSet.asRepoItem())
                        storedCollection.add(command.newSkillSet.asRepoItem())
                    }
                }
            }
        }
    }

    private fun checkNotClosed() {
        // The identity hash tells apart several repository instances in the error message.
        check(!closed) { "FitRepository (${System.identityHashCode(this)}) is closed" }
    }

    /**
     * Adds and deletes fail after this, but commands already in the channel are still written.
     */
    fun close() {
        closed = true
        ioCommands.close()
    }

    suspend fun addFit(storedFit: StoredFit): Int {
        checkNotClosed()

        // incrementAndGet returns the new value, so with a counter at 7 this fit gets id 8.
        val id = highestFitId.incrementAndGet()
        // The caller's object is changed in place, so it carries its id from here on.
        storedFit.id = id
        fitById[id] = storedFit

        ioCommands.send(IoCommand.WriteNewFit(storedFit))
        return id
    }

    suspend fun updateFit(
        current: StoredFit,
        updated: StoredFit
    ) {
        // The assert runs only when JVM assertions are enabled, so otherwise a mismatched
        // updated.id is stored under current's id.
        val id = current.id ?: error("Specified fit does not have an id")
        assert(updated.id == id)
        fitById[id] = updated

        ioCommands.send(IoCommand.ReplaceFit(current, updated))
    }

    suspend fun deleteFits(fits: Collection<StoredFit>) {
        checkNotClosed()

        // Fits without an id are skipped, and the set drops duplicates.
        val deletedFitIds = fits.mapNotNullTo(mutableSetOf()) { it.id }
        // Removing keys through the keys view removes the matching map entries.
        fitById.keys.removeAll(deletedFitIds)

        ioCommands.send(IoCommand.DeleteFits(deletedFitIds))
    }

    suspend fun addSkillSet(storedSkillSet: StoredSkillSet): Int {
        checkNotClosed()

        val id = highestSkillSetId.incrementAndGet()
        storedSkillSet.id = id
        skillSetById[id] = storedSkillSet

        ioCommands.send(IoCommand.WriteNewSkillSet(storedSkillSet))
        return id
    }

    suspend fun replaceSkillSet(
        current: StoredSkillSet,
        updated: StoredSkillSet
    ) {
        val id = current.id ?: error("Specified skill set does not have an id")
        assert(updated.id == id)
        skillSetById[id] = updated

        ioCommands.send(IoCommand.ReplaceSkillSet(current, updated))
    }

    suspend fun deleteSkillSets(skillSets: Collection<StoredSkillSet>) {
        checkNotClosed()

        val deletedSkillSetIds = skillSets.mapNotNullTo(mutableSetOf()) { it.id }
        skillSetById.keys.removeAll(deletedSkillSetIds)

        ioCommands.send(IoCommand.DeleteSkillSets(deletedSkillSetIds))
    }

    companion object {
        /**
         * Loading runs on the IO dispatcher so that reading the file never blocks the caller's
         * thread.
         */
        suspend fun create(file: File): FittingRepository {
            return withContext(Dispatchers.IO) {
                loadFittingRepository(file)
            }
        }
    }

    /**
     * Each command carries just what the writer needs to change the stored collection for one
     * operation.
     */
    private sealed interface IoCommand {
        data class WriteNewFit(
            val storedFit: StoredFit
        ) : IoCommand

        data class DeleteFits(
            val fitIds: Collection<Int>
        ) : IoCommand

        data class ReplaceFit(
            val replacedFit: StoredFit,
            val newFit: StoredFit
        ) : IoCommand

        data class WriteNewSkillSet(
            val storedSkillSet: StoredSkillSet
        ) : IoCommand

        data class DeleteSkillSets(
            val skillSetIds: Collection<Int>
        ) : IoCommand

        data class ReplaceSkillSet(
            val replacedSkillSet: StoredSkillSet,
            val newSkillSet: StoredSkillSet
        ) : IoCommand
    }
}
