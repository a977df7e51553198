/*
 * Opens the stored fitting repository in the given file and wraps it in a FittingRepository. It
 * wires in the metadata serializer with its upgrader and the item serializer.
 */
package ixlavik.storage

import java.io.File

import ixlavik.utils.StoredCollection

internal fun loadFittingRepository(
    file: File,
): FittingRepository {
    val storedCollection: StoredCollection<FitRepoMetadata, FitRepoItem> = StoredCollection<FitRepoMetadata, FitRepoItem>(
        file = file,
        metadataSerializer = FitRepoMetadata.Serializer,
        defaultMetadata =  { FitRepoMetadata(
            maxFitId = 0,
            maxSkillSetId = 0,
        ) },
        metadataFormatVersionUpgrader = FitRepoMetadata.Serializer::upgrade,
        itemSerializer = FittingRepositoryItemSerializer(),
    )

    return FittingRepository(storedCollection)
}
