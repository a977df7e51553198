/*
 * Writes each repository item as an int type tag followed by the composition's own serialized
 * body, and reads it back by checking the tag first. An unknown tag makes reading throw
 * CorruptTournamentRepository. The item format version is taken from the composition serializer,
 * so stored versions follow that serializer.
 */
package ixlavik.tournaments

import java.io.DataInput
import java.io.DataOutput

import ixlavik.utils.StoredCollection

internal class TournamentRepositoryItemSerializer:
    StoredCollection.Serializer<TournamentRepoItem> {

    private val COMP_TYPE_ID = 1

    override val itemFormatVersion: Int = StoredComposition.Serializer.itemFormatVersion

    override fun readItem(input: DataInput, formatVersion: Int): TournamentRepoItem {
        val typeId = input.readInt()

        if (typeId == COMP_TYPE_ID) {
            return StoredComposition.Serializer
                .readItem(input, formatVersion).asRepoItem()
        }

        throw CorruptTournamentRepository("Bad item type id: $typeId")
    }

    override fun writeItem(output: DataOutput, item: TournamentRepoItem) {
        // The when has a single branch, so every item gets the composition tag.
        when (item) {
            is TournamentRepoItem.Composition -> {
                output.writeInt(COMP_TYPE_ID)
                StoredComposition.Serializer.writeItem(output, item.storedComp)
            }
        }
    }
}
