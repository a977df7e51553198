package ixlavik.formats

import kotlinx.serialization.Serializable

/**
 * Which parts of a fit its EFT text includes, beyond the ship, the racks and the drones.
 */
@Serializable
data class EftExportOptions(
    val includeCharges: Boolean,
    val includeImplants: Boolean,
    val includeBoosters: Boolean,
    val includeCargo: Boolean,
    val includeMutations: Boolean,
) {
    companion object {
        /**
         * Every optional part is exported.
         */
        val includeAll = EftExportOptions(
            includeCharges = true,
            includeImplants = true,
            includeBoosters = true,
            includeCargo = true,
            includeMutations = true
        )
    }
}
