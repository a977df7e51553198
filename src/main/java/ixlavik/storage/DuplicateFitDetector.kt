/*
 * Finds a stored fit whose contents match a given fit. Fits are grouped in advance by ship type id
 * and name, so only fits that share both are compared. Contents are compared rack by rack, slot by
 * slot, including mutations. Cargo, implants and boosters follow, each with its own rule. The
 * detector only reads the map it is given.
 */
package ixlavik.storage

import androidx.compose.runtime.Immutable

@Immutable
class DuplicateFitDetector(private val fitsByShipTypeIdAndName: Map<Pair<Int, String>, List<StoredFit>>) {
    /**
     * Returns the first fit in the matching bucket whose contents equal fit's. A fit that is
     * itself in the map matches itself.
     */
    fun findDuplicateOf(fit: StoredFit): StoredFit? {
        return fitsByShipTypeIdAndName[Pair(fit.shipTypeId, fit.name)]
            .orEmpty()
            .find { fit.isDuplicateOf(it) }
    }

    fun duplicateOfExists(fit: StoredFit): Boolean {
        return findDuplicateOf(fit) != null
    }

    private fun StoredFit.isDuplicateOf(other: StoredFit?): Boolean {
        if (other == null) return false
        return racksEqual(highSlotRack, other.highSlotRack) &&
            racksEqual(medSlotRack, other.medSlotRack) &&
            racksEqual(lowSlotRack, other.lowSlotRack) &&
            racksEqual(rigs, other.rigs) &&
            cargoholdsEqual(cargoItems, other.cargoItems) &&
            implantsEqual(implants, other.implants) &&
            boostersEqual(boosters, other.boosters)
    }

    private fun mutationsEqual(mutation1: StoredFit.StoredMutation?, mutation2: StoredFit.StoredMutation?): Boolean {
        if (mutation1 == null && mutation2 == null) return true
        if (mutation1 == null || mutation2 == null) return false

        if (mutation1.mutaplasmidId != mutation2.mutaplasmidId) return false
        if (mutation1.name != mutation2.name) return false
        // Attributes are sorted by id first, so [(5, 1.0), (3, 2.0)] equals [(3, 2.0), (5, 1.0)].
        // Each value must still match exactly.
        if (mutation1.attributeIdsAndValues.sortedBy { it.first } !=
            mutation2.attributeIdsAndValues.sortedBy { it.first }) {
            return false
        }

        return true
    }

    private fun racksEqual(
        rack1: List<StoredFit.StoredModule?>,
        rack2: List<StoredFit.StoredModule?>
    ): Boolean {
        // Runs to the longer rack's last index and reads missing slots as null, so [X, null]
        // equals [X]. Two empty racks give an empty range and are equal.
        for (i in 0..kotlin.math.max(rack1.lastIndex, rack2.lastIndex)) {
            val fitModule1 = rack1.getOrNull(i)
            val fitModule2 = rack2.getOrNull(i)
            if (fitModule1?.itemId != fitModule2?.itemId) return false
            if (!mutationsEqual(fitModule1?.mutation, fitModule2?.mutation)) return false
        }
        return true
    }

    private fun cargoholdsEqual(
        cargo1: List<StoredFit.StoredCargoItem>,
        cargo2: List<StoredFit.StoredCargoItem>
    ): Boolean {
        // Cargo ignores order and sums amounts per item id, so [A×2, A×3] equals [A×5].
        val cargoMap1 = cargo1.groupBy { it.itemId }
        val cargoMap2 = cargo2.groupBy { it.itemId }
        if (cargoMap1.size != cargoMap2.size) return false
        for (itemId in cargoMap1.keys + cargoMap2.keys) {
            val amount1 = cargoMap1[itemId].orEmpty().sumOf { it.amount }
            val amount2 = cargoMap2[itemId].orEmpty().sumOf { it.amount }
            if (amount1 != amount2) return false
        }
        return true
    }

    private fun implantsEqual(
        implants1: List<StoredFit.StoredImplant>,
        implants2: List<StoredFit.StoredImplant>
    ): Boolean {
        // Implants, like boosters below, must match in count and in the order of their item ids.
        if (implants1.size != implants2.size) return false
        for (i in implants1.indices) {
            if (implants1[i].itemId != implants2[i].itemId) return false
        }
        return true
    }

    private fun boostersEqual(
        boosters1: List<StoredFit.StoredBooster>,
        boosters2: List<StoredFit.StoredBooster>
    ): Boolean {
        if (boosters1.size != boosters2.size) return false
        for (i in boosters1.indices) {
            if (boosters1[i].itemId != boosters2[i].itemId) return false
        }
        return true
    }
}
