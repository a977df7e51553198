/*
 * Keeps a tournament's compositions in an in-memory map loaded once from a StoredCollection file,
 * and mirrors each change to disk through an unbounded channel drained by one IO coroutine started
 * at construction. Callers change the map synchronously, while disk writes happen later, in the
 * order the commands were sent. The file's metadata records the highest composition id ever
 * written, and that value seeds the id counter. close marks the repository closed and closes the
 * channel; the coroutine still applies commands already queued before its loop ends.
 */
package ixlavik.tournaments

import java.io.File
import java.util.concurrent.atomic.AtomicInteger

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import ixlavik.utils.StoredCollection

class TournamentRepository private constructor(
    private val tournamentDesc: TournamentDescriptor,
    private val storedCollection: StoredCollection<
            TournamentRepoMetadata, TournamentRepoItem>
) {

    companion object {

        // The repository is stored in "<tournament id>.dat" inside tournamentsDirectory
        suspend fun create(tournamentDesc: TournamentDescriptor,
                           tournamentsDirectory: File): TournamentRepository = withContext(Dispatchers.IO) {
            // Each tournament gets its own file, named from its id.
            val itemsFile = File(tournamentsDirectory, "${tournamentDesc.id}.dat")
            val storage = StoredCollection(
                itemsFile,
                TournamentRepoMetadata.Serializer,
                { TournamentRepoMetadata(0) },
                TournamentRepoMetadata.Serializer::upgrade,
                TournamentRepositoryItemSerializer()
            )
            TournamentRepository(tournamentDesc, storage)
        }
    }

    /**
     * Volatile so a close on one thread is seen by checkNotClosed on another.
     */
    @Volatile
    private var closed = false

    private sealed interface IoCommand {
        data class WriteNewComp(val storedComp: StoredComposition): IoCommand
        data class DeleteComps(val compIds: Collection<Int>): IoCommand
        data class ReplaceComp(val compId: Int, val newComposition: StoredComposition): IoCommand
    }

    /**
     * With unlimited capacity, trySend does not fail for lack of space; it fails only once the
     * channel is closed.
     */
    private val ioCommands = Channel<IoCommand>(Channel.UNLIMITED)

    /**
     * Sorting before filling a mutableMapOf keeps iteration in ascending id order, and new ids are
     * larger, so they append in order too; the !! assumes every loaded composition has an id.
     */
    private val compById = storedCollection.items()
        .mapNotNull { (it as? TournamentRepoItem.Composition)?.storedComp }
        .sortedBy { it.id }
        .associateByTo(mutableMapOf()) { it.id!! }

    /**
     * Seeded from the recorded maximum rather than the loaded compositions, so ids of deleted
     * compositions are not handed out again. On a new repository it starts at 0, so the first id is 1.
     */
    private val highestCompId = AtomicInteger(storedCollection.userMetadata.maxCompositionId)

    init {
        // Only this coroutine touches storedCollection, so commands are applied one at a time in
        // send order, and a delete queued after an add runs after it.
        CoroutineScope(Dispatchers.IO).launch {
            for (command in ioCommands) {
                when (command) {
                    is IoCommand.WriteNewComp -> {
                        val compId = checkNotNull(command.storedComp.id) {
                            "Can't write composition with no id"
                        }

                        val prevMeta = storedCollection.userMetadata

                        // The maximum only rises: with a stored maximum of 7, writing id 5 leaves
                        // it at 7.
                        if (compId > prevMeta.maxCompositionId) {
                            storedCollection.userMetadata = prevMeta.copy(maxCompositionId = compId)
                        }

                        storedCollection.add(command.storedComp.asRepoItem())
                    }

                    is IoCommand.DeleteComps -> {
                        storedCollection.removeMatching {
                            it is TournamentRepoItem.Composition &&
                                    it.storedComp.id in command.compIds
                        }
                    }

                    is IoCommand.ReplaceComp -> {
                        // A replace is a remove followed by an add, so the new item is stored
                        // after all the others.
                        storedCollection.removeMatching {
                            it is TournamentRepoItem.Composition &&
                                    it.storedComp.id == command.compId
                        }

                        storedCollection.add(command.newComposition.asRepoItem())
                    }
                }
            }
        }
    }

    /**
     * This is a live view of the map values, so it reflects later adds and deletes.
     */
    val compositions: Collection<StoredComposition> get() = compById.values

    private fun checkNotClosed() {
        if (closed) error("$this is closed")
    }

    fun close() {
        closed = true
        ioCommands.close()
    }

    // Returns the new composition's id
    fun addComposition(storedComposition: StoredComposition): Int {
        checkNotClosed()

        // With a maximum of 7, the next id is 8, even if composition 7 was deleted.
        val newId = highestCompId.incrementAndGet()
        storedComposition.id = newId
        compById[newId] = storedComposition

        // The map is updated first, so the new composition is visible before it reaches disk.
        ioCommands.trySend(IoCommand.WriteNewComp(storedComposition))

        return newId
    }

    fun updateComposition(id: Int, updated: StoredComposition) {
        // assert runs only when JVM assertions are enabled.
        assert(updated.id == id)
        compById[id] = updated
        ioCommands.trySend(IoCommand.ReplaceComp(id, updated))
    }

    fun deleteCompositions(compositionIds: Set<Int>) {
        checkNotClosed()
        // Removing keys through the keys view also removes their map entries.
        compById.keys.removeAll(compositionIds)
        ioCommands.trySend(IoCommand.DeleteComps(compositionIds))
    }

    override fun toString(): String {
        return "TournamentRepository[id=${tournamentDesc.id}]"
    }
}
