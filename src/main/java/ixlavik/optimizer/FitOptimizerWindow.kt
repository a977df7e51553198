/*
 * Shows the optimizer window for one fit. The user picks a goal, a module pool, annealing settings
 * and which slots may change, runs a ConcurrentFitOptimizer on the fit, and can save the best
 * result. The window exists only while the window manager names a fit. The content loads the
 * engine fit asynchronously and keys all its state to that fit. Parameters and the annealing
 * config live in mutable states that are handed to runOptimization. The running job is kept in a
 * state, and while it is non-null the slot toggles, Reset and Save are disabled.
 */
package ixlavik.optimizer

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.LinearProgressIndicator
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.rememberWindowState
import compose.widgets.FlatButtonWithText
import compose.widgets.RaisedButtonWithText
import compose.widgets.SimpleGrid
import eve.data.ModuleSlot
import eve.data.ModuleSlotType
import eve.data.asHitPoints
import ixlavik.FitHandle
import ixlavik.IxlavikContext
import ixlavik.IxlavikWindow
import ixlavik.LocalIxlavikWindowManager
import ixlavik.fitting.Fit
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.widgets.DoubleTextField
import ixlavik.ui.widgets.maxPrecisionFormatter
import ixlavik.utils.TextDropdownField
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * The optimizer window of the fit the window manager has it open for.
 */
@Composable
fun FitOptimizerWindow() {
    val windowManager = LocalIxlavikWindowManager.current
    // With no fit named, nothing is composed, so the window disappears by this return rather than
    // by a visibility flag.
    val fitHandle = windowManager.fitOptimizerWindowFit ?: return
    IxlavikWindow(
        onCloseRequest = windowManager::closeFitOptimizerWindow,
        state = rememberWindowState(size = DpSize(560.dp, 760.dp)),
        title = "Optimize ${fitHandle.name}",
    ) {
        FitOptimizerWindowContent(fitHandle, windowManager::closeFitOptimizerWindow)
        // Keyed on the fit and the window, so naming another fit while the window is open brings
        // it to the front again.
        LaunchedEffect(fitHandle, window) {
            window.toFront()
        }
    }
}

/**
 * The goal, the module pool and the annealing settings; the slots with what may change in each, and
 * the best fit found (or the fit); its score, the progress, and the actions.
 */
@Composable
internal fun FitOptimizerWindowContent(fitHandle: FitHandle, onCloseRequest: () -> Unit) {
    // produceState starts at null, so the content stays empty until the engine fit is loaded; a
    // new handle loads it again.
    val originalFit = produceState<Fit?>(null, fitHandle) { value = IxlavikContext.fits.engineFitOf(fitHandle) }.value ?: return
    // Every remember below is reset when the loaded fit changes, so the optimizer, its progress
    // and the slot choices of an earlier fit never carry over.
    key(originalFit) {
        val settings = IxlavikContext.settings.fitOptimizer
        val tournaments = IxlavikContext.tournaments
        val optimizer = remember { ConcurrentFitOptimizer(IxlavikContext.eveData) }
        val optimizationParams = remember { mutableStateOf(initialParams(originalFit)) }
        var params by optimizationParams
        val saConfig = remember {
            // The stored settings seed the schedule; initialTemp and finalTemp keep their defaults
            // of 1000 and 1.
            mutableStateOf(SimulatedAnnealingConfig(settings.concurrentExecutions, settings.coolingRate, settings.iterationsPerTemperature))
        }
        var annealingConfig by saConfig
        val optimizationJob = remember { mutableStateOf<Job?>(null) }
        // A non-null job is the only sign of a running optimization; Stop clears it here, and
        // runOptimization also receives the state.
        val inProgress = optimizationJob.value != null
        val coroutineScope = rememberCoroutineScope()
        val best = optimizer.bestFitAndScore
        // Until a result exists, the slot rows and sections show the original fit.
        val displayedFit = best?.first ?: originalFit
        val spacing = Arrangement.spacedBy(IxlavikTheme.spacing.small)
        Column(Modifier.fillMaxSize().padding(IxlavikTheme.spacing.edgeMargins), verticalArrangement = spacing) {
            Row(horizontalArrangement = spacing) {
                TextDropdownField(ScoreFunction.entries, params.scoreFunction, { _, scoreFunction -> params = params.copy(scoreFunction = scoreFunction) },
                    "Goal", Modifier.weight(1f)) { it.displayName }
                // Only pools available under the active tournament rules are offered.
                TextDropdownField(AllowedModules.entries.filter { it.available(tournaments.activeRules) }, params.allowedModules,
                    { _, allowedModules -> params = params.copy(allowedModules = allowedModules) }, "Modules", Modifier.weight(1f)) { it.displayName(tournaments.activeTournamentDescriptor) }
            }
            Row(horizontalArrangement = spacing) {
                // Accepts whole numbers of at least 1: 4.0 passes, while 0.0 and 2.5 are rejected
                // and not passed on.
                val isCount = { value: Double -> value >= 1 && value % 1 == 0.0 }
                SettingField("Concurrent runs", annealingConfig.concurrentExecutions.toDouble(), isCount) {
                    // Each accepted value is stored for later windows and also copied into this
                    // window's config, which the next run reads.
                    settings.concurrentExecutions = it.toInt()
                    annealingConfig = annealingConfig.copy(concurrentExecutions = it.toInt())
                }
                // The rate must lie strictly between 0 and 1, so each step lowers the temperature
                // without dropping it to zero.
                SettingField("Cooling rate", annealingConfig.coolingRate, { it > 0 && it < 1 }) {
                    settings.coolingRate = it
                    annealingConfig = annealingConfig.copy(coolingRate = it)
                }
                SettingField("Iterations per temperature", annealingConfig.iterationsPerTemp.toDouble(), isCount) {
                    settings.iterationsPerTemperature = it.toInt()
                    annealingConfig = annealingConfig.copy(iterationsPerTemp = it.toInt())
                }
            }
            SimpleGrid(listOf(90.dp, 30.dp, Dp.Unspecified), Modifier.weight(1f).verticalScroll(rememberScrollState())) {
                // A mutable counter shared by all sections: Section returns the rows it used (a
                // title plus one per item, or 0 when empty), so each section starts right after
                // the one before.
                val rowIndex = Ref.IntRef()
                for (slotType in ModuleSlotType.entries) {
                    // The slots come from the original fit's racks, so the rows stay fixed while
                    // the modules shown in them follow the best fit.
                    val slots = originalFit.modules.slotsInRack(slotType).indices.map { ModuleSlot(slotType, it) }
                    val title = slotType.name.lowercase().replaceFirstChar(Char::titlecase) + " Slots"
                    rowIndex.element += Section(this, rowIndex.element, title, slots) { slot ->
                        val module = displayedFit.modules.inSlot(slot)
                        val change = params.allowedSlotChanges[slot]
                        // Each click moves to the next choice in a cycle: off, then any module,
                        // then variation, then off again. Variation is only offered when the
                        // displayed slot holds a module, so an empty slot goes from any module
                        // straight back to off.
                        val next = when (change) {
                            null -> AllowedSlotChange.AnyModule
                            AllowedSlotChange.AnyModule -> AllowedSlotChange.VariationModule.takeIf { module != null }
                            AllowedSlotChange.VariationModule -> null
                        }
                        val nextChanges = if (next == null) params.allowedSlotChanges - slot else params.allowedSlotChanges + (slot to next)
                        // The checkbox follows the same cycle, with Indeterminate marking slots
                        // limited to variations.
                        val state = when (change) {
                            null -> ToggleableState.Off
                            AllowedSlotChange.AnyModule -> ToggleableState.On
                            AllowedSlotChange.VariationModule -> ToggleableState.Indeterminate
                        }
                        // Toggling is disabled while a run is in progress.
                        cell(0, modifier = Modifier.clickable(!inProgress) { params = params.copy(allowedSlotChanges = nextChanges) }) {
                            ModuleRowStateCell(state, inProgress)(this)
                        }
                        if (module != null) cell(1) { ModuleRowIconCell(module)(this) }
                        cell(2) { ModuleRowNameCell(module)(this) }
                    }
                }
                // The remaining sections continue at the shared row counter.
                FitDisplaySections(rowIndex, this, displayedFit, originalFit)()
            }
            // The starting score is always the original fit's score under the chosen goal, so it
            // can be compared with the best score.
            val startScore = params.scoreFunction(originalFit).asHitPoints(ehp = true)
            Text(if (best == null) "Score: $startScore" else "Score: ${best.second.asHitPoints(ehp = true)} (from $startScore)")
            LinearProgressIndicator(optimizer.progress, Modifier.fillMaxWidth())
            Row(horizontalArrangement = spacing) {
                if (inProgress)
                    RaisedButtonWithText("Stop") {
                        optimizationJob.value?.cancel()
                        optimizationJob.value = null
                    }
                else
                    RaisedButtonWithText("Optimize", enabled = params.allowedSlotChanges.isNotEmpty()) {
                        optimizationJob.value = coroutineScope.launch {
                            // A run starts from the displayed fit, so running again after a result
                            // continues from the best fit found so far.
                            runOptimization(optimizer, displayedFit, optimizationParams, saConfig, optimizationJob)
                        }
                    }
                FlatButtonWithText("Reset", enabled = best != null && !inProgress) { coroutineScope.launch { resetOptimizer(optimizer) } }
                Spacer(Modifier.weight(1f))
                FlatButtonWithText("Close", onClick = onCloseRequest)
                // Like the editor's edits, the save runs before the click returns
                RaisedButtonWithText("Save", enabled = best != null && !inProgress) {
                    // Save is enabled only when a best fit exists, so displayedFit here is that
                    // best fit and not the original.
                    runBlocking { saveAndClose(displayedFit, originalFit, onCloseRequest) }
                }
            }
        }
    }
}

/**
 * A saved annealing setting.
 */
@Composable
private fun RowScope.SettingField(label: String, value: Double, valueCheck: (Double) -> Boolean, onValueChange: (Double) -> Unit) =
    DoubleTextField(value, { it?.let(onValueChange) }, maxPrecisionFormatter(6), valueCheck, Modifier.weight(1f), label = { Text(label) })

/**
 * Starts with the fit's empty slots open to any module of the lowest pool on offer.
 */
private fun initialParams(fit: Fit) = OptimizationParams(
    shipType = fit.ship.type,
    scoreFunction = ScoreFunction.Ehp,
    allowedModules = AllowedModules.entries.first { it.available(IxlavikContext.tournaments.activeRules) },
    allowedSlotChanges = ModuleSlotType.entries.flatMap { slotType ->
        fit.modules.slotsInRack(slotType).withIndex().filter { it.value == null }.map { ModuleSlot(slotType, it.index) to AllowedSlotChange.AnyModule }
    }.toMap(),
)
