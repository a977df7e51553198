package ixlavik.tournaments

import androidx.compose.runtime.Stable
import androidx.compose.runtime.mutableStateListOf
import java.io.File
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import eve.data.EveData

import ixlavik.IxlavikContext
import ixlavik.USER_FILES_DIR
import ixlavik.tournaments.impl.AllianceTournamentXX
import ixlavik.tournaments.impl.AngerGames6

class TournamentDescriptor(
    val id: String,
    val name: String,
    val shortName: String,
    val rulesFactory: (EveData) -> TournamentRules,
    val winner: String,
)

val tournamentDescriptorById: Map<String, TournamentDescriptor> =
    listOf(AllianceTournamentXX, AngerGames6).associateBy { it.id }

/**
 * The tournament the status bar offers a menu for; null when there is none.
 */
val currentTournamentDescriptor: TournamentDescriptor? = AllianceTournamentXX

/**
 * Switches the rules of the current tournament on, or off when they are active.
 */
fun toggleUseCurrentTournamentRules() {
    val settings = IxlavikContext.settings
    settings.activeTournamentId =
        if (settings.activeTournamentId == currentTournamentDescriptor?.id) null else currentTournamentDescriptor?.id
}

/**
 * A tournament with its rules and its compositions, which are kept in [repository].
 */
@Stable
class Tournament internal constructor(
    val descriptor: TournamentDescriptor,
    val eveData: EveData,
    val rules: TournamentRules,
    internal val repository: TournamentRepository,
) {
    /**
     * Filled once, from the repository, when the tournament is created. It is a state list so that
     * Compose sees additions and removals.
     */
    private val mutableCompositions = mutableStateListOf<Composition>().also { list ->
        repository.compositions.mapTo(list) { Composition.fromStored(this, it) }
    }

    val compositions: List<Composition> get() = mutableCompositions

    fun addComposition(storedComposition: StoredComposition): Composition {
        // Stored in the repository before the composition is wrapped and listed.
        repository.addComposition(storedComposition)
        return Composition.fromStored(this, storedComposition).also { mutableCompositions.add(it) }
    }

    fun deleteCompositions(compositions: Collection<Composition>) {
        // Flagged as deleted before removal, so code still holding these objects can tell they are
        // gone.
        compositions.forEach { it.deleted = true }
        mutableCompositions.removeAll(compositions)
        // The ids go into a set, so a composition given twice is deleted once.
        repository.deleteCompositions(compositions.mapTo(mutableSetOf()) { it.id })
    }
}

/**
 * The tournaments of the program: the active one's rules, and each tournament's compositions,
 * stored per tournament in [directory].
 */
class TournamentsContext(
    private val eveData: EveData,
    private val directory: File = File(USER_FILES_DIR, "tournaments"),
) {
    private val rulesById = mutableMapOf<String, TournamentRules>()
    private val tournamentById = mutableMapOf<String, Tournament>()
    private val tournamentsMutex = Mutex()

    val activeTournamentDescriptor: TournamentDescriptor?
        get() = IxlavikContext.settings.activeTournamentId?.let { tournamentDescriptorById[it] }

    /**
     * The same object for as long as the active tournament stays the same.
     */
    val activeRules: TournamentRules?
        get() = activeTournamentDescriptor?.let(::rules)

    private fun rules(descriptor: TournamentDescriptor) =
        synchronized(rulesById) { rulesById.getOrPut(descriptor.id) { descriptor.rulesFactory(eveData) } }

    /**
     * Loads the tournament's compositions the first time it is asked for.
     */
    suspend fun tournament(descriptor: TournamentDescriptor): Tournament = tournamentsMutex.withLock {
        // Under the mutex, so concurrent first requests create one Tournament and open its
        // repository once.
        tournamentById[descriptor.id] ?: Tournament(
            descriptor,
            eveData,
            rules(descriptor),
            TournamentRepository.create(descriptor, directory)
        ).also { tournamentById[descriptor.id] = it }
    }

    fun close() {
        // Closes only the repositories of tournaments that were loaded; tournamentsMutex is not
        // taken.
        tournamentById.values.forEach { it.repository.close() }
    }
}
