/*
 * Renders fit statistics and the fit-analysis icon offscreen while the engine fit is changed
 * underneath them, and checks the shown numbers. Changes go through IxlavikContext.fittingEngine,
 * which the composables also read, so a modification shows up in the UI. shows compares each
 * node's text after converting non-breaking spaces to plain ones.
 */
package ixlavik.fitstats

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.runComposeUiTest
import eve.data.EveData
import ixlavik.IxlavikContext
import ixlavik.IxlavikSettings
import ixlavik.OffscreenApplicationUi
import ixlavik.fitting.Fit
import ixlavik.fitting.FittingEngine
import ixlavik.fitting.Module
import ixlavik.ui.fiteditor.FitAnalysisIcon
import ixlavik.ui.fitstats.FitStats
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

@OptIn(ExperimentalTestApi::class)
class FitStatsTest {
    /**
     * Sets up the settings and the IxlavikContext for each test instance, with a temporary
     * directory.
     */
    private val eveData = EveData.loadStandard().also {
        IxlavikContext.settings = IxlavikSettings.forTest()
        runBlocking { IxlavikContext.init(it, Files.createTempDirectory("ixlavik").toFile()) }
    }

    /**
     * Uses the context's engine instead of a new one, so the composables observe these changes.
     */
    private fun <T> modify(block: FittingEngine.ModificationScope.() -> T) = runBlocking { IxlavikContext.fittingEngine.modify(block = block) }

    /**
     * Fits the named module at the slot and makes it ACTIVE.
     */
    private fun FittingEngine.ModificationScope.fit(fit: Fit, name: String, slot: Int) =
        fitModule(fit, eveData.moduleTypes.first { it.name == name }, slot).also { setState(it, Module.State.ACTIVE) }

    /** Asserts that each text is shown, with its units after a plain space. */
    private fun ComposeUiTest.shows(vararg texts: String) = texts.forEach { text ->
        val matcher = SemanticsMatcher(text) { node -> node.config.getOrNull(SemanticsProperties.Text)?.any { it.text.replace('\u00A0', ' ') == text } == true }
        // The expected text doubles as the failure message.
        assertTrue(onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty(), text)
    }

    @Test
    fun `the stats panel shows a Rifter's numbers and follows its modules, charges and skills`() = runComposeUiTest {
        // Every skill at level 5.
        val fit = modify { newFit(eveData.shipType("Rifter"), newSkillSet { 5 }) }
        setContent { OffscreenApplicationUi { FitStats(fit) } }
        shows("0/162.5 tf", "0/51.25 MW", "2,232 EHP", "1,563 HP", "Stable at 100%", "456.3 m/s", "28.1 km")
        modify {
            fit(fit, "Small Shield Booster I", 0)
            setCharge(fit(fit, "200mm AutoCannon I", 0), eveData.chargeTypes.first { it.name == "EMP S" })
        }
        // Only the autocannon gets a charge. The 28 tf used is the CPU of the two modules
        // together.
        shows("28/162.5 tf", "17.93 EHP/s", "Lasts 1m 14s", "26.95 dps")
        // Dropping CPU Management from 5 to 0 takes CPU from 162.5 to 130 tf, and 130 × 1.25 =
        // 162.5.
        modify { setLevel(fit.character.skillSet, eveData.skillTypes.first { it.name == "CPU Management" }, 0) }
        shows("28/130 tf")
    }

    @Test
    fun `a fit over its cpu, then its powergrid, shows one warning, then two`() = runComposeUiTest {
        // No skills trained, so three hardeners go over the CPU and raise one warning.
        val fit = modify { newFit(eveData.shipType("Rifter"), newSkillSet { 0 }) }
        modify { repeat(3) { fit(fit, "Multispectrum Shield Hardener II", it) } }
        setContent { OffscreenApplicationUi { FitAnalysisIcon(fit) } }
        waitUntil(timeoutMillis = 5000) { onAllNodesWithText("1").fetchSemanticsNodes().isNotEmpty() }
        // The 425mm AutoCannon also pushes powergrid over its limit, so the count becomes 2.
        modify { fit(fit, "425mm AutoCannon I", 0) }
        waitUntil(timeoutMillis = 5000) { onAllNodesWithText("2").fetchSemanticsNodes().isNotEmpty() }
    }
}
