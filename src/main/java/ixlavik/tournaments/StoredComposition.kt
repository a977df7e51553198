/*
 * Stores tournament compositions, together with the repository item wrapper, the id metadata and
 * their binary serializers. A composition is written as id, name, a list of ship slots and a note.
 * Each slot is a presence flag, followed by ship type, optional fit and active flag when the slot
 * is filled. The metadata keeps only the highest composition id.
 */
package ixlavik.tournaments

import java.io.DataInput
import java.io.DataOutput

import ixlavik.storage.readEveId
import ixlavik.storage.readList
import ixlavik.storage.readOptionalInt
import ixlavik.storage.writeEveId
import ixlavik.storage.writeList
import ixlavik.storage.writeOptionalInt
import ixlavik.utils.StoredCollection

/**
 * A composition as kept in a tournament repository; a null ship is an empty slot.
 */
data class StoredComposition(
    var id: Int? = null,
    val name: String,
    val ships: List<StoredCompositionShip?>,
    val note: String = "",
) {
    /**
     * fitId is null when the ship has no fit assigned.
     */
    data class StoredCompositionShip(val shipTypeId: Int, val fitId: Int?, val active: Boolean) {
        /**
         * Builds the stored form from a composition ship, keeping the ship type's item id.
         */
        constructor(ship: Composition.Ship) : this(ship.shipType.itemId, ship.fitId, ship.active)
    }

    object Serializer : StoredCollection.Serializer<StoredComposition> {
        override val itemFormatVersion: Int = 1

        /**
         * The named arguments are evaluated in written order, which matches the order writeItem
         * uses.
         */
        override fun readItem(input: DataInput, formatVersion: Int) = with(input) {
            StoredComposition(
                id = readInt(),
                name = readUTF(),
                ships = readList {
                    // Empty slots are kept as null, so positions in the list survive a round trip.
                    if (readBoolean()) StoredCompositionShip(readEveId(), readOptionalInt(), readBoolean()) else null
                },
                note = readUTF()
            )
        }

        override fun writeItem(output: DataOutput, item: StoredComposition) = with(output) {
            // Writing requires an assigned id; a composition without one throws here.
            writeInt(item.id!!)
            writeUTF(item.name)
            writeList(item.ships) { ship ->
                writeBoolean(ship != null)
                if (ship != null) {
                    writeEveId(ship.shipTypeId)
                    writeOptionalInt(ship.fitId)
                    writeBoolean(ship.active)
                }
            }
            writeUTF(item.note)
        }
    }
}

/**
 * An item of a tournament repository.
 */
sealed interface TournamentRepoItem {
    data class Composition(val storedComp: StoredComposition) : TournamentRepoItem
}

fun StoredComposition.asRepoItem() = TournamentRepoItem.Composition(this)

/**
 * The highest composition id ever handed out, so ids of deleted compositions are not reused.
 */
data class TournamentRepoMetadata(val maxCompositionId: Int) {
    object Serializer : StoredCollection.Serializer<TournamentRepoMetadata> {
        override val itemFormatVersion: Int = 1

        /**
         * Only the highest id is stored, as a single int.
         */
        override fun readItem(input: DataInput, formatVersion: Int) = TournamentRepoMetadata(input.readInt())

        override fun writeItem(output: DataOutput, item: TournamentRepoMetadata) = output.writeInt(item.maxCompositionId)

        fun upgrade(metadata: TournamentRepoMetadata, formatVersion: Int) = metadata
    }
}

class CorruptTournamentRepository(message: String) : Exception(message)
