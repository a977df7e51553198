/*
 * Reads and writes fitting-repository items, which are either fits or skill sets. A table links
 * each repository format version to the fit and skill-set format versions it used. Reading chooses
 * the nested serializers and versions from that table. Writing always uses the newest layout: an
 * int type id followed by the item.
 */
package ixlavik.storage

import java.io.DataInput
import java.io.DataOutput

import ixlavik.utils.StoredCollection

class FittingRepositoryItemSerializer : StoredCollection.Serializer<FitRepoItem> {
    companion object {
        private val FIT_TYPE_ID: Int = 1

        private val SKILL_SET_TYPE_ID: Int = 2

        /**
         * Example: repository version 8 holds fits in format 7 and skill sets in format 2. A null
         * skill-set version marks layouts that stored no type id.
         */
        private val itemFormatVersionsByRepoFormatVersion: Map<Int, StoredItemFormatVersions> = mapOf(
            1 to StoredItemFormatVersions(fits = 1, skillSets = null),
            2 to StoredItemFormatVersions(fits = 2, skillSets = null),
            3 to StoredItemFormatVersions(fits = 3, skillSets = null),
            4 to StoredItemFormatVersions(fits = 4, skillSets = null),
            5 to StoredItemFormatVersions(fits = 5, skillSets = 1),
            6 to StoredItemFormatVersions(fits = 6, skillSets = 1),
            7 to StoredItemFormatVersions(fits = 7, skillSets = 1),
            8 to StoredItemFormatVersions(fits = 7, skillSets = 2),
            9 to StoredItemFormatVersions(fits = 8, skillSets = 2),
            10 to StoredItemFormatVersions(fits = 9, skillSets = 2),
            11 to StoredItemFormatVersions(fits = 10, skillSets = 2),
            12 to StoredItemFormatVersions(fits = 11, skillSets = 2),
        )
    }

    /**
     * Items are always written in the highest repository version, which is 12 here.
     */
    override val itemFormatVersion: Int = itemFormatVersionsByRepoFormatVersion.keys.max()

    override fun readItem(
        input: DataInput,
        formatVersion: Int,
    ): FitRepoItem {
        // Versions missing from the table, such as 0 or 13, are treated as corruption.
        val formatVersions: StoredItemFormatVersions =
            itemFormatVersionsByRepoFormatVersion[formatVersion] ?: throw CorruptFitRepository("Bad format version: $formatVersion")

        // Formats without skill sets store only fits, with no item type id
        val skillSetFormatVersion: Int? = formatVersions.skillSets
        if ( skillSetFormatVersion == null ) {
            return FitRepoItem.Fit(
                storedFit = StoredFit.Serializer.readItem(input, formatVersions.fits)
            )
        }

        // The type id is read only when the format has skill sets. It must match the constant that
        // writeItem wrote first.
        val typeId: Int = input.readInt()
        return when (typeId) {
            FIT_TYPE_ID -> StoredFit.Serializer.readItem(input, formatVersions.fits).asRepoItem()
            SKILL_SET_TYPE_ID -> StoredSkillSet.Serializer.readItem(input, skillSetFormatVersion).asRepoItem()

            else -> throw CorruptFitRepository("Bad item type id: $typeId")
        }
    }

    /**
     * The output carries no format version, so the writer must use the layout that
     * itemFormatVersion advertises, with a leading type id.
     */
    override fun writeItem(output: DataOutput, item: FitRepoItem) {
        when (item) {
            is FitRepoItem.Fit -> {
                output.writeInt(FIT_TYPE_ID)
                StoredFit.Serializer.writeItem(output, item.storedFit)
            }
            is FitRepoItem.SkillSet -> {
                output.writeInt(SKILL_SET_TYPE_ID)
                StoredSkillSet.Serializer.writeItem(output, item.storedSkillSet)
            }
        }
    }
}
