/*
 * Holds one tournament composition as an observable, ordered list of ship slots that may be empty,
 * and saves the whole composition to the tournament's repository after each change. Name, note and
 * each ship's fit id and active flag are Compose state wrapped with onSet, so setting them calls
 * updateInRepo. Slot edits go through set, insert, removeAt, swap and move, which each trim
 * trailing empty slots and then save in a finally block, even when the edit throws. fromStored
 * rebuilds a composition from its stored form.
 */
package ixlavik.tournaments

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import eve.data.EveData
import eve.data.ShipType

import ixlavik.utils.onSet
import ixlavik.utils.swap
import kotlin.math.max

/**
 * After any of the editing methods the ship list never ends with a null, so size counts up to the
 * last filled slot; get treats any index past the end as an empty slot.
 */
@Stable
class Composition(val tournament: Tournament, val id: Int, name: String) {
    /**
     * Plain state with no onSet hook, so changing it does not save the composition.
     */
    var deleted by mutableStateOf(false)
    private val nameState = mutableStateOf(name).onSet(::updateInRepo)
    var name by nameState

    private val mutableShips = mutableStateListOf<Ship?>()
    private val noteState = mutableStateOf("").onSet(::updateInRepo)
    var note by noteState
    val ships: List<Ship?> get() = mutableShips

    // The argument is the new value passed by onSet; it is ignored
    private fun updateInRepo(@Suppress("UNUSED_PARAMETER") newValue: Any? = Unit) {
        // Sends the full composition under this id, not only the field that changed.
        tournament.repository.updateComposition(id, toStoredComposition())
    }

    /**
     * Returns null both for an empty slot and for any index outside the list, negative ones
     * included.
     */
    operator fun get(index: Int): Ship? = mutableShips.getOrNull(index)

    private fun trimNullsFromEnd() {
        // Keeps one canonical form, e.g. [A, null, null] becomes [A], so empty tail slots are
        // never stored.
        while (mutableShips.count() > 0 && mutableShips.last() == null) {
            mutableShips.removeLast()
        }
    }

    private fun padEnd(targetSize: Int) {
        while (mutableShips.count() < targetSize) {
            mutableShips.add(null)
        }
    }

    private inline fun modifyShipsAndSave(block: () -> Unit) {
        try {
            block()
        } finally {
            trimNullsFromEnd()
            updateInRepo()
        }
    }

    operator fun set(index: Int, ship: Ship?) {
        try {
            if (ship != null) {
                // A ship built for another composition would save its fit and active changes to
                // that other composition, so it is rejected here.
                require(ship.composition == this) { "$ship belongs to a different composition" }

                // Pads so the index exists, e.g. size 2 and index 4 adds three nulls before the
                // assignment.
                while (mutableShips.lastIndex < index) {
                    mutableShips.add(null)
                }
            } else if (index > mutableShips.lastIndex) {
                // Past the end there is already no ship
                return
            }

            mutableShips[index] = ship
        } finally {
            // Clearing the last slot leaves a trailing null, which this removes: set(2, null) on
            // [A, B, C] leaves [A, B].
            trimNullsFromEnd()
            updateInRepo()
        }
    }

    val size get() = mutableShips.count()

    fun insert(index: Int, ship: Ship?) {
        try {
            // Unlike set and swap there is no padding, so an index above size throws, though the
            // finally block still trims and saves.
            mutableShips.add(index, ship)
        } finally {
            trimNullsFromEnd()
            updateInRepo()
        }
    }

    fun removeAt(index: Int) {
        try {
            // A slot past the end is already empty, so nothing is removed; a negative index still
            // throws.
            if (index < mutableShips.size) {
                mutableShips.removeAt(index)
            }
        } finally {
            trimNullsFromEnd()
            updateInRepo()
        }
    }

    fun swap(index1: Int, index2: Int) {
        try {
            // Padding lets a ship swap with an empty slot beyond the end, e.g. swapping 0 and 3 on
            // [A] gives [null, null, null, A].
            padEnd(max(index1, index2) + 1)

            mutableShips.swap(index1, index2)
        } finally {
            trimNullsFromEnd()
            updateInRepo()
        }
    }

    fun move(fromIndex: Int, toIndex: Int) {
        if (fromIndex == toIndex) {
            return
        }

        try {
            // fromIndex must be a valid index; removing first shifts the later slots, so toIndex
            // counts positions in the shortened list.
            val item = mutableShips.removeAt(fromIndex)
            // Pads to toIndex, not toIndex + 1, because add at index size appends: moving 0 to 3
            // on [A, B] leaves [B], pads to [B, null, null], then gives [B, null, null, A].
            padEnd(toIndex)
            mutableShips.add(toIndex, item)
        } finally {
            trimNullsFromEnd()
            updateInRepo()
        }
    }

    /**
     * Empty slots are kept as nulls so slot positions survive storage.
     */
    private fun toStoredComposition(id: Int? = this.id, name: String = this.name) =
        StoredComposition(id,
            name,
            mutableShips.map {
                it?.let { ship ->
                    StoredComposition.StoredCompositionShip(ship)
                }
            },
            note)

    /**
     * The copy has a null id, so it does not point at this composition's stored entry.
     */
    fun toStoredCompositionDuplicate(name: String) = toStoredComposition(id = null, name = name)

    @Stable
    class Ship(
        val composition: Composition,
        val shipType: ShipType,
        fitId: Int?,
        active: Boolean) {
        // Changing a ship's fit or active flag saves the composition that owns it.
        private val fitIdState = mutableStateOf(fitId).onSet(composition::updateInRepo)
        var fitId by fitIdState
        private val activeState = mutableStateOf(active).onSet(composition::updateInRepo)
        var active by activeState

        fun copy() = Ship(composition, shipType, fitId, active)
    }

    companion object {
        /**
         * Ships go into the backing list directly, skipping set's trimming, so a stored list
         * ending in nulls is kept as it is.
         */
        fun fromStored(tournament: Tournament, storedComposition: StoredComposition) =
            Composition(
                tournament,
                storedComposition.id ?: error("Stored composition must have an id"),
                storedComposition.name
            ).also { composition ->
                storedComposition.ships.forEach { storedShip ->
                    composition.mutableShips.add(shipFromStored(tournament.eveData, composition, storedShip))
                }
                // Set after the ships are added, so any save this assignment triggers already
                // includes every ship.
                composition.note = storedComposition.note
            }

        private fun shipFromStored(
            eveData: EveData,
            composition: Composition,
            storedShip: StoredComposition.StoredCompositionShip?
        ): Ship? {
            if (storedShip == null)
                return null
            // The type comes from eveData by stored id; the fit id and active flag come from the
            // stored record.
            return Ship(composition,
                eveData.shipType(storedShip.shipTypeId),
                storedShip.fitId,
                storedShip.active)
        }
    }
}
