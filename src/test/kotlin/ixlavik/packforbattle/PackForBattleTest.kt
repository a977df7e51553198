/*
 * Tests the fit editor's Pack for Battle dialog by driving it through Compose UI tests and
 * checking the cargo it fills for a given battle length. The eveData initializer runs when a test
 * instance is created, before any test body. It sets test settings on the global IxlavikContext
 * and initialises that context on a fresh temporary directory. Each test adds a fit through
 * IxlavikContext.fits, fits modules inside modifyAndSave and renders FitEditor offscreen. It then
 * calls pack and reads the fit's cargohold contents as a map from item name to amount.
 */
package ixlavik.packforbattle

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runComposeUiTest
import eve.data.EveData
import ixlavik.IxlavikContext
import ixlavik.IxlavikSettings
import ixlavik.OffscreenApplicationUi
import ixlavik.TestTags
import ixlavik.ui.fiteditor.FitEditor
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

@OptIn(ExperimentalTestApi::class)
class PackForBattleTest {
    private val eveData = EveData.loadStandard().also {
        // The settings are assigned before init, so the context is initialised while the test
        // settings are in place.
        IxlavikContext.settings = IxlavikSettings.forTest()
        runBlocking { IxlavikContext.init(it, Files.createTempDirectory("ixlavik").toFile()) }
    }

    /**
     * Opens the actions menu, picks the dialog, enters a duration in minutes and confirms. Waiting
     * after the first click lets the dialog compose before its field is looked up. Waiting after
     * the last click lets the cargo change land before the caller reads it.
     */
    private fun ComposeUiTest.pack(minutes: String) {
        onNodeWithTag(TestTags.FitEditor.actionsMenu).performClick()
        onNodeWithText("Pack for Battle…").performClick()
        waitForIdle()
        // onNode fails unless exactly one node matches, so the dialog must show a single editable
        // text field.
        onNode(hasSetTextAction()).performTextReplacement(minutes)
        onNodeWithText("Add to Cargo").performClick()
        waitForIdle()
    }

    @Test
    fun `the cargo gets ammo, missiles, cap booster charges and paste by the battle duration, undoably`() = runComposeUiTest {
        val fits = IxlavikContext.fits
        val handle = runBlocking { fits.add(eveData.shipType("Rifter"), "Brawler") }
        val fit = runBlocking { fits.engineFitOf(handle) }
        runBlocking {
            fits.modifyAndSave {
                // Autocannons go into high slots 0 and 1, loaded with EMP S. The launcher goes
                // into high slot 2 with no charge, and the cap booster into medium slot 0, loaded
                // with Cap Booster 25.
                for (i in 0..1) setCharge(fitModule(fit, eveData.moduleTypes.first { it.name == "200mm AutoCannon I" }, i), eveData.chargeTypes.first { it.name == "EMP S" })
                fitModule(fit, eveData.moduleTypes.first { it.name == "Light Missile Launcher I" }, 2)
                setCharge(fitModule(fit, eveData.moduleTypes.first { it.name == "Small Capacitor Booster I" }, 0), eveData.chargeTypes.first { it.name == "Cap Booster 25" })
            }
        }
        setContent { OffscreenApplicationUi { FitEditor(handle) } }
        // Reads the live cargo on each call; associate keeps only the last amount if two entries
        // share a type name.
        fun cargo() = fit.cargohold.contents.associate { it.type.name to it.amount }

        pack("10")
        val tenMinutes = cargo()
        // 16 charges of 15 s, 10 s reload: two clips and 100 s of a third in 10 minutes
        assertEquals(39, tenMinutes["Cap Booster 25"])
        // Navy variants of the loaded ammo and of the launcher's missiles are packed, along with
        // repair paste.
        for (name in listOf("EMP S", "Republic Fleet EMP S", "Scourge Light Missile", "Caldari Navy Scourge Light Missile", "Nanite Repair Paste"))
            assertTrue(tenMinutes.getValue(name) > 0, name)
        // Pirate-faction variants and the larger cap booster charge are left out.
        for (name in listOf("Arch Angel EMP S", "Dread Guristas Scourge Light Missile", "Cap Booster 50"))
            assertTrue(name !in tenMinutes, name)

        pack("20")
        val twentyMinutes = cargo()
        // A longer battle packs the same item types, each in a larger amount.
        assertEquals(tenMinutes.keys, twentyMinutes.keys)
        assertEquals(77, twentyMinutes["Cap Booster 25"])
        for (name in tenMinutes.keys) assertTrue(twentyMinutes.getValue(name) > tenMinutes.getValue(name), name)
        // The duration is kept in settings in milliseconds: 20 minutes is 20 * 60_000 = 1_200_000.
        assertEquals(20 * 60_000, IxlavikContext.settings.cargoPackingDialogBattleDuration)

        onNodeWithTag(TestTags.FitEditor.actionsMenu).performClick()
        onNodeWithText("Undo").performClick()
        waitForIdle()
        // One undo brings back exactly the ten-minute cargo, so the second pack is a single undo
        // step.
        assertEquals(tenMinutes, cargo())
    }

    @Test
    fun `an interdiction sphere launcher gets a probe of each kind for each cycle`() = runComposeUiTest {
        val handle = runBlocking { IxlavikContext.fits.add(eveData.shipType("Sabre"), "Bubbler") }
        val fit = runBlocking { IxlavikContext.fits.engineFitOf(handle) }
        runBlocking {
            // The launcher goes into high slot 0 with no charge set.
            IxlavikContext.fits.modifyAndSave { fitModule(fit, eveData.moduleTypes.first { it.name == "Interdiction Sphere Launcher I" }, 0) }
        }
        setContent { OffscreenApplicationUi { FitEditor(handle) } }
        pack("10")
        // A 60 s cycle and five probes to a load, with no reload time given
        val cargo = fit.cargohold.contents.associate { it.type.name to it.amount }
        // Ten minutes at a 60 s cycle is 600 / 60 = 10 cycles, and one probe of each kind per
        // cycle gives 10 of each.
        assertEquals(10, cargo["Warp Disrupt Probe"])
        assertEquals(10, cargo["Stasis Webification Probe"])
    }
}
