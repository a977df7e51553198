/*
 * Defines the selectable tiers of modules the optimizer may draw from, each pairing a display
 * label with a function that yields candidate modules for a given ship. Tech1 through DeadSpace
 * widen cumulatively, each accepting everything the previous tier accepts, while Any takes every
 * module type and LegalInActiveTournament filters by tournament legality for the ship. The
 * secondary constructors turn a per-module predicate into such a function, so each call rescans
 * all module types.
 */
package ixlavik.optimizer

import eve.data.EveData
import eve.data.ModuleType
import eve.data.ShipType
import eve.data.typeid.isDeadspaceItem
import eve.data.typeid.isEmpireNavyFactionItem
import eve.data.typeid.isTech1Item
import eve.data.typeid.isTech2Item
import ixlavik.IxlavikContext
import ixlavik.tournaments.TournamentDescriptor
import ixlavik.tournaments.TournamentRules
import ixlavik.ui.fiteditor.isModuleLegal

/**
 * Modules which are considered for optimization.
 */
enum class AllowedModules(
    val displayName: (TournamentDescriptor?) -> String,
    val modules: (EveData, ShipType) -> Collection<ModuleType>,
    val tournamentOnly: Boolean = false
) {
    /**
     * Reads the global active rules each time its module list is built rather than the rules given
     * to available, and available hides it whenever no tournament rules exist.
     */
    LegalInActiveTournament(
        displayName = { "Legal in ${it?.shortName}" },
        filter = { _, module, ship ->
            isModuleLegal(IxlavikContext.tournaments.activeRules, module, ship)
        },
        tournamentOnly = true
    ),
    Tech1("Tech 1 only", { data, item -> data.isTech1Item(item) }),
    Tech2("Tech 2 or lower", { data, item -> data.isTech1Item(item) || data.isTech2Item(item) }),
    Faction("Faction or lower", { data, item -> data.isTech1Item(item) || data.isTech2Item(item) || data.isEmpireNavyFactionItem(item) }),
    DeadSpace("Deadspace or lower", { data, item -> data.isTech1Item(item) || data.isTech2Item(item) || data.isEmpireNavyFactionItem(item) || data.isDeadspaceItem(item) }),
    Any(
        displayName = { "Any" },
        modules = { data, _ -> data.moduleTypes }
    );

    /**
     * Wraps a fixed label and a ship-independent predicate, so the ship argument passed to modules
     * is ignored.
     */
    constructor(
        displayName: String,
        filter: (EveData, ModuleType) -> Boolean
    ) : this (
        displayName = { displayName },
        modules = { data, _ -> data.moduleTypes.filter { filter(data, it) } }
    )

    constructor(
        displayName: (TournamentDescriptor?) -> String,
        filter: (EveData, ModuleType, ShipType) -> Boolean,
        tournamentOnly: Boolean = false
    ) : this (
        displayName = displayName,
        modules = { data, shipType -> data.moduleTypes.filter { filter(data, it, shipType) } },
        tournamentOnly = tournamentOnly
    )

    fun available(tournamentRules: TournamentRules?): Boolean =
        !tournamentOnly || tournamentRules != null
}
