package ixlavik.storage

import java.io.File

import ixlavik.utils.StoredCollection

internal fun loadFittingRepository(
    file: File,
): FittingRepository {
    val storedFits: StoredCollection<FitRepoItem, FitRepoMetadata> = StoredCollection<FitRepoItem, FitRepoMetadata>(
        file = file,
        metadataSerializer = FitRepoMetadata.Serializer,
        defaultMetadata =  { FitRepoMetadata(
            nextFitId = 0,
            nextSkillSetId = 0,
        ) },
        metadataFormatVersionUpgrader = FitRepoMetadata.Serializer::upgrade,
        itemSerializer = FittingRepositoryItemSerializer(),
    )

    return FittingRepository(storedFits)
}
