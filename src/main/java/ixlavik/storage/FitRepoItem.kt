package ixlavik.storage

/**
 * An item of the fits repository: a fit or a skill set.
 */
sealed interface FitRepoItem {
    data class Fit(val storedFit: StoredFit) : FitRepoItem
    data class SkillSet(val storedSkillSet: StoredSkillSet) : FitRepoItem
}

/**
 * Wraps the fit so it can be stored as a repository item.
 */
fun StoredFit.asRepoItem() = FitRepoItem.Fit(this)

fun StoredSkillSet.asRepoItem() = FitRepoItem.SkillSet(this)

/**
 * The fit and skill set format versions that one repository format version stores; null skill sets
 * for formats that had none.
 */
data class StoredItemFormatVersions(val fits: Int, val skillSets: Int?)

/**
 * Thrown when the repository as a whole cannot be read.
 */
class CorruptFitRepository(message: String) : Exception(message)

/**
 * Thrown when a single stored fit cannot be read, such as one with an unknown remote effect kind.
 */
class CorruptStoredFit(message: String) : Exception(message)
