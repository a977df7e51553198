package ixlavik.ui.fiteditor

import eve.data.ChargeType
import eve.data.DroneType
import eve.data.EveItemType
import eve.data.ImplantType
import eve.data.ModuleType
import eve.data.ShipType
import ixlavik.fitting.Module
import ixlavik.tournaments.TournamentRules

/**
 * Without tournament rules every module is legal.
 */
fun isModuleLegal(rules: TournamentRules?, moduleType: ModuleType, shipType: ShipType): Boolean =
    rules?.fittingRules?.isModuleLegal(moduleType, shipType) ?: true

/**
 * Whether the fitted module is legal together with the fit's other modules.
 */
fun isFittedModuleLegal(rules: TournamentRules?, module: Module): Boolean {
    // Legality depends on the other modules, so the whole list is judged at once.
    val modules = module.fit.modules.all
    // The module's result is read at its position; no rules, or no entry at that position, counts
    // as legal.
    return rules?.fittingRules?.fitModulesLegality(modules.map { it.type }, module.fit.ship.type)?.getOrNull(modules.indexOf(module)) ?: true
}

/**
 * Without tournament rules every charge, drone, implant and cargo item is legal.
 */
fun isChargeLegal(rules: TournamentRules?, chargeType: ChargeType?, moduleType: ModuleType): Boolean =
    rules?.fittingRules?.isChargeLegal(chargeType, moduleType) ?: true

/**
 * No rules, or no fitting rules, means legal.
 */
fun isDroneLegal(rules: TournamentRules?, droneType: DroneType): Boolean = rules?.fittingRules?.isDroneLegal(droneType) ?: true

fun isImplantLegal(rules: TournamentRules?, implantType: ImplantType): Boolean = rules?.fittingRules?.isImplantLegal(implantType) ?: true

fun isCargoItemLegal(rules: TournamentRules?, itemType: EveItemType): Boolean = rules?.fittingRules?.isCargoItemLegal(itemType) ?: true

/**
 * Tournaments allow no boosters.
 */
fun areBoostersLegal(rules: TournamentRules?): Boolean = rules == null

/**
 * Tournaments are fought without environment effects.
 */
fun hasEnvironments(rules: TournamentRules?): Boolean = rules == null
