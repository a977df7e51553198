/*
 * Tests the graphs window. Damage values against a stationary virtual target are checked against
 * the hit-chance formula. The test also checks how other ammo is rated and the ECM chance to jam,
 * and uses Compose UI tests for the ECM pane and for every pane showing its fit. The global
 * context is set up once per test instance in the `eveData` initializer, before any fit is stored.
 * graphFit then stores a fit, fits and activates its modules and wraps it as a GraphFit.
 */
package ixlavik.graphs

import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.unit.dp
import eve.data.EveData
import eve.data.SensorType
import eve.data.asSensorStrength
import ixlavik.IxlavikContext
import ixlavik.IxlavikSettings
import ixlavik.OffscreenApplicationUi
import ixlavik.fitting.Module
import ixlavik.ui.graphs.AmmoSelection
import ixlavik.ui.graphs.DamageComputation
import ixlavik.ui.graphs.DamageTarget
import ixlavik.ui.graphs.EcmTarget
import ixlavik.ui.graphs.GraphFit
import ixlavik.ui.graphs.GraphsWindowPane
import ixlavik.ui.graphs.ShipRelativeVelocityVectorState
import ixlavik.ui.graphs.chanceToJam
import java.nio.file.Files
import kotlin.math.pow
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

@OptIn(ExperimentalTestApi::class)
class GraphsTest {
    /**
     * Initializing the context here means it is ready before graphFit or any pane uses
     * IxlavikContext.fits.
     */
    private val eveData = EveData.loadStandard().also {
        IxlavikContext.settings = IxlavikSettings.forTest()
        runBlocking { IxlavikContext.init(it, Files.createTempDirectory("ixlavik").toFile()) }
    }

    /** A stored fit of [shipName] with active [modules] (by name, with the name of their charge, if any). */
    private fun graphFit(shipName: String, vararg modules: Pair<String, String?>): GraphFit = runBlocking {
        val fits = IxlavikContext.fits
        val handle = fits.add(eveData.shipType(shipName), "My $shipName")
        val fit = fits.engineFitOf(handle)
        fits.modifyAndSave {
            // Module i goes to slot index i, so repeated names fill successive slots.
            modules.forEachIndexed { slot, (moduleName, chargeName) ->
                val module = fitModule(fit, eveData.moduleTypes.first { it.name == moduleName }, slot)
                setState(module, Module.State.ACTIVE)
                // A null charge name leaves the module without a charge.
                chargeName?.let { name -> setCharge(module, eveData.chargeTypes.first { it.name == name }) }
            }
        }
        GraphFit(Color.Red, handle, fit)
    }

    @Test
    fun `the damage graph's lines of two fits at three distances`() {
        // A stationary target with a 100 m signature.
        val target = DamageTarget.Virtual(Color.Blue, signatureRadius = 100.0, maxVelocity = 0.0)
        for (attacker in listOf(
            graphFit("Rifter", "200mm AutoCannon I" to "Phased Plasma S", "200mm AutoCannon I" to "Phased Plasma S"),
            graphFit("Merlin", "Light Neutron Blaster I" to "Antimatter Charge S"),
        )) {
            // With showVolley false, valueAt is compared against DPS.
            val computation = DamageComputation(attacker, target, showVolley = false, includeWreckingShots = false,
                AmmoSelection.CurrentlyLoaded, ShipRelativeVelocityVectorState())
            val modules = attacker.fit.modules.all
            val turret = modules.first()
            // The optimal and falloff of the first module are used for the expected hit chances.
            // The Rifter's two guns are of the same type.
            val (optimal, falloff) = turret.optimalRange!!.doubleValue to turret.falloffRange!!.doubleValue
            val dps = attacker.fit.firepower.weaponDps
            // A hit chance c does (c^2 + 0.98 c) / 2 of the damage on average
            for ((distance, hitChance) in listOf(0.0 to 1.0, optimal + falloff to 0.5, optimal + 2 * falloff to 0.5.pow(4)))
                assertEquals(dps * (hitChance * hitChance + 0.98 * hitChance) / 2, computation.valueAt(modules, emptyList(), distance), 1e-9)
        }
    }

    @Test
    fun `the damage graph rates other ammo with the fit's bonuses to the loaded ammo`() {
        val attacker = graphFit("Caracal", "Light Missile Launcher I" to "Inferno Light Missile")
        val launcher = attacker.fit.modules.all.single()
        // With showVolley true, the value is a volley. Tech1Or2 lets the graph pick ammo other
        // than the loaded missile.
        val computation = DamageComputation(attacker, DamageTarget.Virtual(Color.Blue, 1000.0, 0.0), showVolley = true,
            includeWreckingShots = false, AmmoSelection.Tech1Or2, ShipRelativeVelocityVectorState())
        // Scourge Fury (112 kinetic) beats the loaded Inferno (83 thermal), both raised by the same skills
        assertEquals(launcher.volleyDamage!! * 112 / 83, computation.valueAt(listOf(launcher), emptyList(), 0.0), 1e-6)
    }

    @Test
    fun `the ECM graph's chance to jam a virtual target`() {
        val jammer = graphFit("Griffin", "Multispectral ECM I" to null)
        val ecm = jammer.fit.modules.all.single()
        // A radar target with sensor strength 10.
        val target = EcmTarget.Virtual(Color.Blue, SensorType.RADAR, 10.0)
        val strength = ecm.ecmStrength[SensorType.RADAR]!!.doubleValue
        val falloffEnd = ecm.optimalRange!!.doubleValue + ecm.falloffRange!!.doubleValue
        // At zero distance the chance is the ECM strength over the target's strength, so a
        // strength of 3 would give 0.3. At the end of falloff the effectiveness is 0.5, which
        // halves the chance.
        assertEquals(strength / 10, chanceToJam(listOf(ecm), emptyList(), jammer, target, 0.0), 1e-9)
        assertEquals(strength / 10 / 2, chanceToJam(listOf(ecm), emptyList(), jammer, target, falloffEnd), 1e-9)
    }

    @Test
    fun `the ECM pane's add button stands in its virtual target column and adds the typed target`() = runComposeUiTest {
        // The pane is opened with a null fit handle.
        setContent { OffscreenApplicationUi { GraphsWindowPane.EcmEffectiveness.content(null) } }
        val columnTop = onNodeWithText("Virtual ECM Target").getBoundsInRoot().top
        val button = onNodeWithText("Add Virtual ECM Target")
        // The first commit gives the column 160 dp
        assertTrue(button.getBoundsInRoot().bottom - columnTop <= 160.dp)
        // The pane's only text field receives the sensor strength 31.
        onNode(hasSetTextAction()).performTextReplacement("31")
        button.performClick()
        // The added target is listed with its strength formatted by asSensorStrength.
        onNodeWithText(31.0.asSensorStrength()).assertExists()
        assertEquals(2, onAllNodesWithText("Virtual").fetchSemanticsNodes().size)
    }

    @Test
    fun `with two jamming fits the ECM pane adds no second target`() = runComposeUiTest {
        // Holding the handle in state lets the test switch the pane to a second Griffin, which
        // causes a recomposition.
        var fitHandle by mutableStateOf(graphFit("Griffin", "Multispectral ECM I" to null).fitHandle)
        setContent { OffscreenApplicationUi { GraphsWindowPane.EcmEffectiveness.content(fitHandle) } }
        // The first composition with the first fit settles before the handle changes.
        waitForIdle()
        fitHandle = graphFit("Griffin", "Multispectral ECM I" to null).fitHandle
        // Waits until both Griffins are listed by name.
        waitUntil(timeoutMillis = 5000) { onAllNodesWithText("My Griffin").fetchSemanticsNodes().size == 2 }
        onNodeWithText("Add Virtual ECM Target").assertIsNotEnabled()
    }

    @Test
    fun `each pane shows the fit it is opened with`() = runComposeUiTest {
        val fit = graphFit("Rifter", "200mm AutoCannon I" to "EMP S")
        var pane by mutableStateOf(GraphsWindowPane.entries.first())
        // key(pane) drops the previous pane's composition state, so each pane is composed anew
        // with the same fit handle.
        setContent { OffscreenApplicationUi { key(pane) { pane.content(fit.fitHandle) } } }
        // Every pane except GenericEffect must show the fit's name within 5 seconds.
        for (shownPane in GraphsWindowPane.entries - GraphsWindowPane.GenericEffect) {
            pane = shownPane
            waitUntil(timeoutMillis = 5000) { onAllNodesWithText("My Rifter").fetchSemanticsNodes().isNotEmpty() }
        }
        // The ammo selection is set to Tech1 before the damage pane is shown again. The checks
        // then expect the "Best Ammo Choice" text and at least one node whose text contains "+: ".
        IxlavikContext.settings.graphs.damage.ammoSelection.value = AmmoSelection.Tech1
        pane = GraphsWindowPane.Damage
        waitUntil(timeoutMillis = 5000) { onAllNodesWithText("Best Ammo Choice").fetchSemanticsNodes().isNotEmpty() }
        assertTrue(onAllNodesWithText("+: ", substring = true).fetchSemanticsNodes().isNotEmpty())
    }
}
