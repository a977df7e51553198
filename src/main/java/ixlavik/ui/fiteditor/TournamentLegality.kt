package ixlavik.ui.fiteditor

import eve.data.ModuleType
import eve.data.ShipType
import ixlavik.tournaments.TournamentRules

/**
 * Without tournament rules every module is legal.
 */
fun isModuleLegal(rules: TournamentRules?, moduleType: ModuleType, shipType: ShipType): Boolean =
    rules?.fittingRules?.isModuleLegal(moduleType, shipType) ?: true

/**
 * Tournaments allow no boosters.
 */
fun areBoostersLegal(rules: TournamentRules?): Boolean = rules == null

/**
 * Tournaments are fought without environment effects.
 */
fun hasEnvironments(rules: TournamentRules?): Boolean = rules == null
