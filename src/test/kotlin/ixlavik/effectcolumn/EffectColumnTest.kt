/*
 * Renders the fit editor's effect column offscreen for a gun, a shield booster, a drone group and
 * an implant, and checks the shown text and tooltips. The test reads values from the engine as it
 * changes the fit, and the recomposed column follows those changes. A second test calls
 * effectMagnitudeAsText directly to check how several AppliedEffects combine into one percentage
 * or sum.
 */
package ixlavik.effectcolumn

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.unit.dp
import compose.widgets.SimpleGrid
import eve.data.AttributeModifier.Operation
import eve.data.EveData
import ixlavik.IxlavikContext
import ixlavik.IxlavikSettings
import ixlavik.OffscreenApplicationUi
import ixlavik.fitting.AppliedEffect
import ixlavik.fitting.FittingEngine
import ixlavik.fitting.Module
import ixlavik.ui.fiteditor.TextAndTooltipCell
import ixlavik.ui.fiteditor.effectcolumn.TextAndTooltip
import ixlavik.ui.fiteditor.effectcolumn.displayedDroneGroupEffect
import ixlavik.ui.fiteditor.effectcolumn.displayedImplantEffect
import ixlavik.ui.fiteditor.effectcolumn.displayedModuleEffect
import ixlavik.ui.fiteditor.effectcolumn.effectMagnitudeAsText
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking

@OptIn(ExperimentalTestApi::class)
class EffectColumnTest {
    /**
     * The settings and the IxlavikContext are set up in the property initializer, so each test
     * instance gets a fresh context with its own temporary directory before the engine below is
     * built.
     */
    private val eveData = EveData.loadStandard().also {
        IxlavikContext.settings = IxlavikSettings.forTest()
        runBlocking { IxlavikContext.init(it, Files.createTempDirectory("ixlavik").toFile()) }
    }
    private val engine = FittingEngine(eveData)

    /**
     * Blocks on engine.modify and returns whatever the block returns, so tests can make fits and
     * modules synchronously.
     */
    private fun <T> modify(block: FittingEngine.ModificationScope.() -> T) = runBlocking { engine.modify(block = block) }

    @Test
    fun `the column shows the effects of a gun, a shield booster, drones and an implant, and follows the fit`() = runComposeUiTest {
        val fit = modify { newFit(eveData.shipType("Rifter")) }
        // Both modules go into slot 0 of their own racks and are made ACTIVE. Only the gun, it[0],
        // gets the EMP S charge.
        val (gun, booster) = modify {
            listOf("200mm AutoCannon I", "Small Shield Booster I").map { name ->
                fitModule(fit, eveData.moduleTypes.first { it.name == name }, 0).also { setState(it, Module.State.ACTIVE) }
            }.also { setCharge(it[0], eveData.chargeTypes.first { it.name == "EMP S" }) }
        }
        val drones = modify { addDroneGroup(fit, eveData.droneTypes.first { it.name == "Hobgoblin I" }, 2) }
        val implant = modify { fitImplant(fit, eveData.implantTypes.first { it.name == "Low-grade Crystal Alpha" }) }
        // Filled during composition, so each value is the one most recently shown, and its tooltip
        // can be compared as a plain string.
        val shown = mutableMapOf<String, TextAndTooltip?>()
        setContent {
            OffscreenApplicationUi {
                SimpleGrid(columnWidths = List(7) { 150.dp }) {
                    row(0) { TextAndTooltipCell(displayedModuleEffect(fit, gun).also { shown["gun"] = it }) }
                    row(1) { TextAndTooltipCell(displayedModuleEffect(fit, booster).also { shown["booster"] = it }) }
                    row(2) { TextAndTooltipCell(displayedDroneGroupEffect(fit, drones).also { shown["drones"] = it }) }
                    row(3) { TextAndTooltipCell(displayedImplantEffect(fit, implant).also { shown["implant"] = it }) }
                }
            }
        }
        // The shown text joins numbers and units with non-breaking spaces, so the expected strings
        // convert plain spaces before matching. The tooltip checks below convert back the other
        // way.
        listOf("26.95 dps", "10.5 HP/s", "30 dps", "+5%").forEach { onNodeWithText(it.replace(' ', '\u00A0')).assertExists() }
        assertEquals("26.95 dps\n48.52 HP volley damage", shown["gun"]?.tooltip?.replace('\u00A0', ' '))
        assertEquals("10.5 HP/s\n14.48 EHP/s\n21 HP per cycle\n29 EHP per cycle", shown["booster"]?.tooltip?.replace('\u00A0', ' '))
        assertEquals("+5% shield boost amount", shown["implant"]?.tooltip?.replace('\u00A0', ' '))
        // Removing the booster makes its row recompose to the empty-rack message. The Module
        // object passed to displayedModuleEffect is the removed one.
        modify { removeModule(fit, booster) }
        onNodeWithText("no shield boosters fitted").assertExists()
    }

    @Test
    fun `effect magnitudes combine with their stacking penalties`() {
        val ship = modify { newFit(eveData.shipType("Rifter")) }.ship
        // Formats each magnitude as "$v", so the number comes back unrounded, and shows how the
        // effects combine.
        val text = { effects: List<AppliedEffect>, inverted: Boolean -> effectMagnitudeAsText(effects, inverted, false) { v, _, _ -> "$v" } }
        // Two +10% effects with the factors 1.0 and 0.8691: 1.10 × (1 + 0.10 × 0.8691) = 1.1956,
        // shown as +19.6%.
        val penalized = listOf(1.0, 0.8691).map { AppliedEffect(ship, Operation.ADD_PERCENT, 10.0, it, true) }
        assertEquals("+19.6%", text(penalized, false))
        // With inverted set, a 0.9 multiplier reads as 1 / 0.9 = 1.111, or +11.1%.
        assertEquals("+11.1%", text(listOf(AppliedEffect(ship, Operation.POST_MULTIPLY, 0.9, 1.0, false)), true))
        // Three ADD effects of 50 sum to 150.0, which "$v" prints with its trailing .0.
        assertEquals("150.0", text(List(3) { AppliedEffect(ship, Operation.ADD, 50.0, 1.0, false) }, false))
    }
}
