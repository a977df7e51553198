/*
 * Runs a series of checks on a ship fit in a background coroutine and shows the outcome as one
 * small indicator: a spinner while the checks run, a checkmark when none fail, or a warning icon
 * with a count and a bulleted tooltip. FitAnalysisIcon reads the State from analyzeFit, which
 * resets it to InProgress and starts warnings again whenever the fit's changeKey or the active
 * tournament fitting rules change. warnings runs each check in a fixed order and calls
 * ensureActive between them, so a restart stops the old pass. The warnings list keeps the order of
 * the checks. The two cargo-hold checks for scripts and command burst charges run only once the
 * rig, low and medium racks are full.
 */
package ixlavik.ui.fiteditor

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import compose.utils.EasyTooltipPlacement

import eve.data.ChargeType
import eve.data.EveData
import eve.data.EveItemType
import eve.data.ModuleSlotType
import eve.data.ModuleType
import eve.data.typeid.isArmorHardener
import eve.data.typeid.isArmorPlate
import eve.data.typeid.isArmorRepairer
import eve.data.typeid.isArmorResistanceCoating
import eve.data.typeid.isArmorRig
import eve.data.typeid.isCommandBurst
import eve.data.typeid.isCommandProcessor
import eve.data.typeid.isEnergizedArmorResistanceMembrane
import eve.data.typeid.isMindlinkImplant
import eve.data.typeid.isPropulsionModule
import eve.data.typeid.isReactiveArmorHardener
import eve.data.typeid.isScript
import eve.data.typeid.isShieldBooster
import eve.data.typeid.isShieldExtender
import eve.data.typeid.isShieldFluxCoil
import eve.data.typeid.isShieldHardener
import eve.data.typeid.isShieldPowerRelay
import eve.data.typeid.isShieldRecharger
import eve.data.typeid.isShieldResistanceAmplifier
import eve.data.typeid.isShieldRig

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

import ixlavik.IxlavikContext
import ixlavik.fitting.Fit
import ixlavik.fitting.maxLoadedChargeAmount
import ixlavik.tournaments.TournamentRules
import ixlavik.ui.Icons
import ixlavik.ui.IxlavikTheme
import compose.utils.tooltip
import ixlavik.utils.DpOffsetX

/**
 * The state of a fit's analysis: still running, or done with its warnings.
 */
private sealed interface FitAnalysis {
    data object InProgress : FitAnalysis
    /**
     * An empty warnings list means every check passed, and the icon then shows a checkmark.
     */
    class Result(val warnings: List<String>) : FitAnalysis
}

/**
 * Analyzes the fit in the background, restarting whenever the fit or the active tournament rules change.
 */
@Composable
private fun analyzeFit(fit: Fit): State<FitAnalysis> {
    // Keyed on the Fit instance, so a different Fit object gets a fresh state starting at
    // InProgress, while the same instance keeps its last result across recompositions.
    val result = remember(fit) { mutableStateOf<FitAnalysis>(FitAnalysis.InProgress) }
    // This is null when no tournament is active, and the script check then counts every script a
    // module accepts.
    val tournamentRules = IxlavikContext.tournaments.activeRules?.fittingRules
    // When a key changes, the previous effect is cancelled along with its child launched below,
    // and the ensureActive calls inside warnings then throw to end the old pass early.
    LaunchedEffect(fit.changeKey, tournamentRules) {
        // This resets the state so the spinner shows while the edited fit is checked again.
        result.value = FitAnalysis.InProgress
        // The checks run on the Default dispatcher, off the UI thread, as a child of the effect;
        // the child scope is passed as this so its ensureActive calls see cancellation.
        launch(Dispatchers.Default) {
            // A Result is stored only when every check finishes without being cancelled.
            result.value = FitAnalysis.Result(warnings(this, fit, tournamentRules))
        }
    }
    return result
}

/**
 * Shows a spinner while checks run, a checkmark when none fail, or a warning icon with the warning
 * count and the full list in a tooltip.
 */
@Composable
fun FitAnalysisIcon(fit: Fit, modifier: Modifier = Modifier) {
    Row(modifier) {
        // Reading value subscribes this composable, so it recomposes when the background pass
        // stores its Result.
        val analysis = analyzeFit(fit).value
        when (analysis) {
            is FitAnalysis.Result -> {
                val warnings = analysis.warnings
                // Both branches share this tooltip placement, which is shifted by the negative
                // xsmall theme spacing.
                val tooltipPlacement = EasyTooltipPlacement.Element(
                    Alignment.TopStart,
                    Alignment.BottomStart,
                    DpOffsetX(-IxlavikTheme.spacing.xsmall)
                )
                if (warnings.isEmpty()) {
                    Icons.OkCheckmark(Modifier.tooltip("Fit looks good", placement = tooltipPlacement))
                } else {
                    // A single warning is shown as is; two warnings such as "Not enough CPU" and
                    // "Not enough calibration" become "• Not enough CPU\n• Not enough
                    // calibration".
                    val warningLabel = if (warnings.size == 1) warnings.first() else warnings.joinToString(separator = "\n• ", prefix = "• ")
                    Row(
                        modifier = Modifier.tooltip(warningLabel, placement = tooltipPlacement),
                        horizontalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.xxxsmall),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icons.Warning()
                        Text(warnings.size.toString(), overflow = TextOverflow.Ellipsis, maxLines = 1)
                    }
                }
            }
            else -> {
                // The flag starts false and turns true only after the effect runs following this
                // branch's first composition, so the spinner is not drawn in that first frame.
                // Leaving the branch drops the flag, so it starts false again on the next
                // analysis.
                var visible by remember { mutableStateOf(false) }
                LaunchedEffect(Unit) {
                    visible = true
                }
                if (visible) {
                    CircularProgressIndicator(modifier = Modifier.size(24.dp))
                }
            }
        }
    }
}

/**
 * Any ensureActive that finds the scope cancelled throws, and buildList is then abandoned without
 * returning a partial list.
 */
private fun warnings(scope: CoroutineScope, fit: Fit, tournamentRules: TournamentRules.FittingRules?): List<String> {
    val eveData = IxlavikContext.eveData
    return buildList {
        scope.ensureActive()
        if (requiresMoreCpuThanAvailable(eveData, fit)) add("Not enough CPU")
        scope.ensureActive()
        if (requiresMorePowerThanAvailable(eveData, fit)) add("Not enough powergrid")
        else if (requiresMorePowerThanAvailableForUndocking(eveData, fit)) add("Not enough powergrid (incl. offline modules) to undock")
        scope.ensureActive()
        if (requiresMoreCalibrationThanAvailable(eveData, fit)) add("Not enough calibration")
        scope.ensureActive()
        if (requiresMoreDroneBayVolumeThanAvailable(eveData, fit)) add("Not enough drone bay capacity")
        scope.ensureActive()
        if (requiresMoreDroneBandwidthThanAvailable(eveData, fit)) add("Not enough drone bandwidth")
        scope.ensureActive()
        if (requiresMoreCargoSpaceThanAvailable(eveData, scope, fit)) add("Not enough cargo space")
        scope.ensureActive()
        if (hasMixedDefenseModules(eveData, scope, fit)) add("Both shield and armor modules are fitted")
        scope.ensureActive()
        if (hasDuplicateCommandBurstCharges(eveData, fit)) add("Duplicate command burst charges are loaded")
        scope.ensureActive()
        if (hasUnusedCommandProcessorRigs(eveData, fit)) add("Unused command processor rigs are fitted")
        scope.ensureActive()
        if (hasUndersizedPropulsionModule(eveData, fit)) add("Undersized propulsion module is fitted")
        scope.ensureActive()
        if (hasUndersizedArmorRepairer(eveData, fit)) add("Undersized armor repairer is fitted")
        scope.ensureActive()
        if (hasUndersizedShieldBooster(eveData, fit)) add("Undersized shield booster is fitted")
        scope.ensureActive()
        if (isMindlinkCommandBurstMismatch(eveData, fit)) add("Fitted mindlink does not provide bonuses to any command bursts")
        scope.ensureActive()
        if (hasModulesInCargoWithoutEnoughCargoSpaceForRefit(eveData, fit)) add("May be unable to refit modules due to limited cargo space")
        scope.ensureActive()
        // This check needs the rig, low and medium rack sizes to equal the slot counts exactly;
        // high slots are not compared.
        if (isFitReadyForCargoholdChecks(fit)) {
            scope.ensureActive()
            if (isMissingScriptsInCargo(eveData, fit, tournamentRules)) add("Possibly missing scripts in cargo hold")
            scope.ensureActive()
            if(isMissingCommandBurstChargesInCargo(eveData, fit)) add("Possibly missing command burst charges in cargo hold")
        }
    }
}

/**
 * The modules are scanned in two passes, with a cancellation check before each module so that a
 * long list can be abandoned partway.
 */
private fun hasMixedDefenseModules(eveData: EveData, scope: CoroutineScope, fit: Fit): Boolean {
    val modules = fit.modules.all
    val hasShieldModules = modules.any { scope.ensureActive(); eveData.isShieldModule(it.type) }
    val hasArmorModules = modules.any { scope.ensureActive(); eveData.isArmorModule(it.type) }
    return hasShieldModules && hasArmorModules
}

/**
 * Set.add returns false for a charge type already seen. For example, two bursts that both hold the
 * same charge type give true; bursts with no charge are skipped.
 */
private fun hasDuplicateCommandBurstCharges(eveData: EveData, fit: Fit): Boolean {
    val commandBurstCharges = mutableSetOf<EveItemType>()
    for (module in fit.modules.high) {
        if (!eveData.isCommandBurst(module.type)) continue
        val loadedCharge = module.loadedCharge ?: continue
        if (!commandBurstCharges.add(loadedCharge.type)) return true
    }
    return false
}

/**
 * The result is false when no command processor rig is fitted, and true when such rigs are fitted
 * but there are no bursts. Otherwise the first burst's maxGroupOnline is compared with the number
 * of bursts fitted: a limit of 5 with 3 bursts gives true. A missing limit counts as 0 and gives
 * false.
 */
private fun hasUnusedCommandProcessorRigs(eveData: EveData, fit: Fit): Boolean {
    if (fit.modules.rigs.none { eveData.isCommandProcessor(it.type) }) return false
    val commandBurstModules = fit.modules.high.filter { eveData.isCommandBurst(it.type) }
    // With no burst fitted, nothing uses the rigs
    if (commandBurstModules.isEmpty()) return true
    val maxCommandBurstModules = commandBurstModules.firstOrNull()?.maxGroupOnline?.value ?: 0
    return maxCommandBurstModules > commandBurstModules.size
}

private fun requiresMoreCpuThanAvailable(eveData: EveData, fit: Fit): Boolean {
    // A negative available value means the online modules need more CPU than the fit provides; the
    // other capacity checks below follow the same rule.
    return fit.fitting.cpu.available < 0.0
}

private fun requiresMorePowerThanAvailable(eveData: EveData, fit: Fit): Boolean {
    return fit.fitting.power.available < 0.0
}

private fun requiresMorePowerThanAvailableForUndocking(eveData: EveData, fit: Fit): Boolean {
    // This sums the power need of every fitted module, with null treated as 0, and compares it
    // with twice the ship's total grid. For example, a total grid of 1000 and modules needing 2100
    // gives true.
    return fit.modules.all.sumOf { it.powerNeed?.value ?: 0.0 } > 2 * fit.fitting.power.total
}

private fun requiresMoreCalibrationThanAvailable(eveData: EveData, fit: Fit): Boolean {
    return fit.fitting.calibration.available < 0
}

private fun requiresMoreDroneBayVolumeThanAvailable(eveData: EveData, fit: Fit): Boolean {
    return fit.drones.capacity.available < 0
}

private fun requiresMoreDroneBandwidthThanAvailable(eveData: EveData, fit: Fit): Boolean {
    return fit.drones.bandwidth.available < 0.0
}

private fun requiresMoreCargoSpaceThanAvailable(eveData: EveData, scope: CoroutineScope, fit: Fit): Boolean {
    return fit.cargohold.capacity.available < 0.0
}

private fun hasUndersizedPropulsionModule(eveData: EveData, fit: Fit): Boolean {
    // This uses the ship type's base mass. For example, with a ship mass of 10,000,000 and a
    // module massAddition of 500,000, 5,000,000 is less than 10,000,000, so the module is
    // undersized. Modules without the attribute never count.
    val shipMass = fit.ship.type.propulsion.mass
    return fit.modules.all.any {
        eveData.isPropulsionModule(it.type) &&
                it.type.attributeValueOrNull(eveData.attributes.massAddition)
                    ?.let { massAddition ->
                        massAddition * 10 < shipMass
                    } == true
    }
}

private fun hasUndersizedArmorRepairer(eveData: EveData, fit: Fit): Boolean {
    // This uses the ship type's base grid, not the fit's total. For example, a grid of 1000 and a
    // repairer needing 40 gives 800, which is less than 1000, so the result is true.
    val shipPowerGridMW = fit.ship.type.fitting.power
    return fit.modules.all.any {
        eveData.isArmorRepairer(it.type, activeOnly = true) &&
                it.type.powerNeed?.let { powerNeed ->
                    powerNeed * 20 < shipPowerGridMW
                } == true
    }
}

private fun hasUndersizedShieldBooster(eveData: EveData, fit: Fit): Boolean {
    // The same test as for armor repairers, but with a factor of 80: a grid of 1000 and a booster
    // needing 10 gives 800, which is less than 1000, so the result is true.
    val shipPowerGridMW = fit.ship.type.fitting.power
    return fit.modules.all.any {
        eveData.isShieldBooster(it.type, activeOnly =  true) &&
                it.type.powerNeed?.let { powerNeed ->
                    powerNeed * 80 < shipPowerGridMW
                } == true
    }
}

private fun isMindlinkCommandBurstMismatch(eveData: EveData, fit: Fit): Boolean {
    // Only the last fitted mindlink is checked, and it is flagged when it applies no effects; with
    // no mindlink fitted the result is false.
    return fit.implants.fitted.lastOrNull { eveData.isMindlinkImplant(it.type) }?.let {
        it.appliedEffects.isEmpty()
    } ?: false
}

private fun hasModulesInCargoWithoutEnoughCargoSpaceForRefit(eveData: EveData, fit: Fit): Boolean {
    // This collects the slot types of modules carried in cargo, leaving out rigs, so only racks
    // that could be refitted from cargo are checked.
    val cargoModulesSlotTypes = fit.cargohold.contents.mapNotNull {
        (it.type as? ModuleType)?.slotType?.takeIf { slotType -> slotType != ModuleSlotType.RIG }
    }.toSet()
    if (cargoModulesSlotTypes.isEmpty()) return false
    val availableCargoVolume = fit.cargohold.capacity.available
    return cargoModulesSlotTypes.any { slotType ->
        fit.modules.inRack(slotType).any {
            // For example, a fitted module of volume 5 holding charges of volume 0.1 with a
            // maximum of 40 needs 9, which is more than an available 8. A loaded charge must have
            // a non-null maximum amount; otherwise !! throws.
            it.type.volume + (it.loadedCharge?.let {
                    charge -> charge.type.volume * maxLoadedChargeAmount(it.type, charge.type)!!
            } ?: 0.0) > availableCargoVolume
        }
    }
}

private fun isFitReadyForCargoholdChecks(fit: Fit): Boolean {
    return fit.modules.rigs.size == fit.fitting.slots.rig.value &&
            fit.modules.low.size == fit.fitting.slots.low.value &&
            fit.modules.medium.size == fit.fitting.slots.medium.value
}

private fun isMissingScriptsInCargo(eveData: EveData, fit: Fit, tournamentRules: TournamentRules.FittingRules?): Boolean {
    val neededScriptCountInCargo = mutableMapOf<ChargeType, Int>()
    // Each module adds one to the count for every script it accepts, so two modules taking the
    // same script need 2 of it in cargo.
    fit.modules.all.forEach { module ->
        eveData.chargesForModule(module.type).forEach { charge ->
            if (!eveData.isScript(charge)) return@forEach
            // When tournament rules are active, scripts they forbid for that module are not
            // counted.
            if (tournamentRules != null && !tournamentRules.isChargeLegal(charge, module.type)) return@forEach
            neededScriptCountInCargo[charge] = (neededScriptCountInCargo[charge] ?: 0) + 1
        }
    }
    fit.cargohold.contents.forEach { cargoItem ->
        val scriptItem = cargoItem.type as? ChargeType ?: return@forEach
        val requiredCount = neededScriptCountInCargo[scriptItem] ?: return@forEach
        // Stacks of the same type are subtracted in turn. For example, a need of 2 and one stack
        // of 1 leaves 1, so the script is reported missing. Charges that no module needs are
        // ignored.
        neededScriptCountInCargo[scriptItem] = requiredCount - cargoItem.amount
    }
    return neededScriptCountInCargo.values.any { it > 0 }
}

private fun isMissingCommandBurstChargesInCargo(eveData: EveData, fit: Fit): Boolean {
    // Only whether a charge type is present in cargo is checked, not how much of it there is.
    val chargeTypesInCargo = fit.cargohold.contents.mapNotNull {
        it.type as? ChargeType
    }.toSet()

    // Each command burst with a loaded charge needs that charge type somewhere in cargo; bursts
    // with no charge are skipped.
    fit.modules.high.forEach { module ->
        val commandBurstCharge = module.loadedCharge
        if (eveData.isCommandBurst(module.type) && commandBurstCharge != null) {
            if (!chargeTypesInCargo.contains(commandBurstCharge.type)) {
                return true
            }
        }
    }
    return false
}

private fun EveData.isShieldModule(moduleType: ModuleType): Boolean {
    // Shield boosters count only when activeOnly is true, which mirrors the check for armor
    // repairers below.
    return isShieldExtender(moduleType) ||
            isShieldHardener(moduleType) ||
            isShieldResistanceAmplifier(moduleType) ||
            isShieldRecharger(moduleType) ||
            isShieldBooster(moduleType, activeOnly = true) ||
            isShieldFluxCoil(moduleType) ||
            isShieldPowerRelay(moduleType) ||
            isShieldRig(moduleType)
}

private fun EveData.isArmorModule(moduleType: ModuleType): Boolean {
    return isArmorPlate(moduleType) ||
            isArmorHardener(moduleType) ||
            isEnergizedArmorResistanceMembrane(moduleType) ||
            isArmorResistanceCoating(moduleType) ||
            isArmorRepairer(moduleType, activeOnly = true) ||
            isReactiveArmorHardener(moduleType) ||
            isArmorRig(moduleType)
}
