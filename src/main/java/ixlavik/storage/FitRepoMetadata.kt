package ixlavik.storage

import java.io.DataInput
import java.io.DataOutput
import ixlavik.utils.StoredCollection

/**
 * The highest fit and skill set ids ever handed out, so ids of deleted items are not reused.
 */
data class FitRepoMetadata(
    val maxFitId: Int,
    val maxSkillSetId: Int,
) {
    /**
     * Version 1 predates skill sets and stores only the fit id.
     */
    object Serializer : StoredCollection.Serializer<FitRepoMetadata> {
        override val itemFormatVersion: Int = 2

        override fun readItem(input: DataInput, formatVersion: Int) = FitRepoMetadata(
            maxFitId = input.readInt(),
            maxSkillSetId = if (formatVersion >= 2) input.readInt() else 0
        )

        override fun writeItem(output: DataOutput, item: FitRepoMetadata) {
            // Always writes both ids in the current format, whatever version the data was read
            // from.
            output.writeInt(item.maxFitId)
            output.writeInt(item.maxSkillSetId)
        }

        /**
         * readItem already fills what older versions lack, so there is nothing left to convert.
         */
        fun upgrade(metadata: FitRepoMetadata, formatVersion: Int) = metadata
    }
}
