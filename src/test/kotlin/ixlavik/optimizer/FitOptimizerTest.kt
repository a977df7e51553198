/*
 * Tests the simulated annealing fit optimizer, both directly and through its window. rifter()
 * stores a Rifter fit with named modules rack by rack. The first test reruns one optimizer on an
 * unchanged fit with a fixed seed and checks resources and scores. It then runs with no candidates
 * and resets. The second test drives the optimizer window beside the fit editor, saves the result,
 * and undoes it through the editor's actions menu.
 */
package ixlavik.optimizer

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import eve.data.EveData
import eve.data.ModuleSlot
import eve.data.ModuleSlotType
import ixlavik.FitHandle
import ixlavik.IxlavikContext
import ixlavik.IxlavikSettings
import ixlavik.OffscreenApplicationUi
import ixlavik.TestTags
import ixlavik.fitting.Fit
import ixlavik.ui.fiteditor.FitEditor
import java.nio.file.Files
import kotlin.random.Random
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

@OptIn(ExperimentalTestApi::class)
class FitOptimizerTest {
    /**
     * Initializing the context here means IxlavikContext.fits is ready before rifter() is called.
     */
    private val eveData = EveData.loadStandard().also {
        IxlavikContext.settings = IxlavikSettings.forTest()
        runBlocking { IxlavikContext.init(it, Files.createTempDirectory("ixlavik").toFile()) }
    }

    /** A stored Rifter with the modules (by name) in the slots of each rack, in the order of [ModuleSlotType]. */
    private fun rifter(vararg racks: List<String>): Pair<FitHandle, Fit> = runBlocking {
        val fits = IxlavikContext.fits
        val handle = fits.add(eveData.shipType("Rifter"), "Rifter")
        val fit = fits.engineFitOf(handle)
        fits.modifyAndSave {
            // fitModule is not given a rack: each module's slot index is its position in its own
            // list.
            racks.forEach { names ->
                names.forEachIndexed { slot, name -> fitModule(fit, eveData.moduleTypes.first { it.name == name }, slot) }
            }
        }
        handle to fit
    }

    /**
     * Three autocannons for the high rack.
     */
    private val guns = List(3) { "200mm AutoCannon I" }

    @Test
    fun `the optimizer keeps within the fitting resources, never loses score, and reset clears it`() = runBlocking {
        // The fit has three guns, a medium shield extender in the first med slot and steel plates
        // in low slot 0.
        val (_, fit) = rifter(guns, listOf("Medium Shield Extender II"), listOf("200mm Steel Plates I"))
        // The score is EHP and any module may be used. Low slot 1, which is empty, may take any
        // module, while low slot 0 may only take a variation of its plates.
        val params = OptimizationParams(fit.ship.type, ScoreFunction.Ehp, AllowedModules.Any, mapOf(
            ModuleSlot(ModuleSlotType.LOW, 1) to AllowedSlotChange.AnyModule,
            ModuleSlot(ModuleSlotType.LOW, 0) to AllowedSlotChange.VariationModule,
        ))
        // The fixed seed makes the random choices repeatable from run to run.
        val optimizer = ConcurrentFitOptimizer(eveData, Random(7))
        val saConfig = SimulatedAnnealingConfig(2, 0.5, 20)
        // The same optimizer runs three times from the unchanged fit, and each result is checked.
        repeat(3) {
            optimizer.optimize(fit, params.toOptimizationConfig(eveData), saConfig)
            val (best, score) = optimizer.bestFitAndScore!!
            // No fitting resource may go negative.
            with(best.fitting) { assertTrue(cpu.available >= 0 && power.available >= 0 && calibration.available >= 0) }
            // The best score is never below the starting fit's score.
            assertTrue(score >= ScoreFunction.Ehp(fit))
            // The reported score matches a fresh EHP computation of the best fit.
            assertEquals(score, ScoreFunction.Ehp(best))
        }
        // No module worth trying for the goal goes into a high slot: the run ends with the fit as it is
        val noCandidates = mapOf(ModuleSlot(ModuleSlotType.HIGH, 3) to AllowedSlotChange.AnyModule)
        optimizer.optimize(fit, params.copy(allowedSlotChanges = noCandidates).toOptimizationConfig(eveData), saConfig)
        // The best score equals the starting fit's EHP.
        assertEquals(ScoreFunction.Ehp(fit), optimizer.bestFitAndScore!!.second)
        optimizer.reset()
        // After reset, no best fit remains.
        assertNull(optimizer.bestFit)
    }

    @Test
    fun `optimizing two free slots fills them with a better score, and saving is undone`() = runComposeUiTest {
        // These are the global optimizer settings the window reads when it runs.
        val settings = IxlavikContext.settings.fitOptimizer
        settings.concurrentExecutions = 1
        settings.coolingRate = 0.5
        settings.iterationsPerTemperature = 20
        val (handle, fit) = rifter(guns + "Light Missile Launcher I", listOf("Small Shield Extender I", "1MN Afterburner I", "Warp Scrambler I"), listOf("Damage Control I"))
        val startScore = ScoreFunction.Ehp(fit)
        var closed = false
        setContent {
            OffscreenApplicationUi {
                Row {
                    FitEditor(handle, Modifier.weight(1f))
                    Box(Modifier.weight(1f)) { FitOptimizerWindowContent(handle) { closed = true } }
                }
            }
        }
        onNodeWithText("Optimize").performClick()
        // An enabled Save button marks the end of the run. The test waits up to 20 seconds for it.
        waitUntil(timeoutMillis = 20_000) { onAllNodes(hasText("Save") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("(from", substring = true).assertExists()
        // No "Empty Slot" text may remain, so both free slots were filled.
        assertTrue(onAllNodesWithText("Empty Slot").fetchSemanticsNodes().isEmpty())
        onNodeWithText("Save").performClick()
        // Saving calls the window's close callback, which sets `closed`.
        waitUntil(timeoutMillis = 5000) { closed }
        // The save changed the fit itself: it now has three low modules and a higher EHP.
        assertEquals(3, fit.modules.low.size)
        assertTrue(ScoreFunction.Ehp(fit) > startScore)
        onNodeWithTag(TestTags.FitEditor.actionsMenu).performClick()
        onNodeWithText("Undo").performClick()
        waitForIdle()
        // Undo restores the low rack to only Damage Control I.
        assertEquals(listOf("Damage Control I"), fit.modules.low.map { it.name })
    }
}
