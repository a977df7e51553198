/*
 * Tests the tournament window and composition export. It covers the costs and legality flags the
 * window shows, new compositions, clipboard text with and without templates, and an XML round trip
 * with fits. The shared setup puts test settings on the global IxlavikContext, initialises it on a
 * temporary directory and opens AT XX from it. It also adds one Rifter fit with an ECM module,
 * which the tests use as a fitted ship.
 */
package ixlavik.tournamentsui

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import eve.data.EveData
import ixlavik.CompositionExportTemplatesSettings
import ixlavik.IxlavikContext
import ixlavik.IxlavikSettings
import ixlavik.OffscreenApplicationUi
import ixlavik.fitting.Module
import ixlavik.formats.loadCompositionFromXml
import ixlavik.storage.StoredFit
import ixlavik.tournaments.StoredComposition
import ixlavik.tournaments.StoredComposition.StoredCompositionShip
import ixlavik.tournaments.impl.AllianceTournamentXX
import ixlavik.ui.tournaments.ExportCompositionOnly
import ixlavik.ui.tournaments.TournamentWindowContent
import ixlavik.ui.tournaments.clipboardText
import ixlavik.ui.tournaments.compositionFromClipboardText
import ixlavik.ui.tournaments.writeCompositionXml
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking

@OptIn(ExperimentalTestApi::class)
class TournamentWindowTest {
    private val dir = Files.createTempDirectory("ixlavik").toFile()
    private val eveData = EveData.loadStandard()
    /**
     * Settings go in before init, and init must run before IxlavikContext.tournaments is used.
     */
    private val tournament = runBlocking {
        IxlavikContext.settings = IxlavikSettings.forTest()
        IxlavikContext.init(eveData, dir)
        IxlavikContext.tournaments.tournament(AllianceTournamentXX)
    }

    /**
     * A null fitId is a ship with no fit.
     */
    private fun ship(name: String, active: Boolean = true, fitId: Int? = null) =
        StoredCompositionShip(eveData.shipType(name).itemId, fitId, active)

    /** A Rifter fit with an ECM, which AT XX allows only on ECM ships. */
    private val ecmRifter = runBlocking {
        val ecm = eveData.moduleTypes.first { it.name == "Multispectral ECM I" }.itemId
        // addAll returns one handle per stored fit, and single() needs exactly one.
        IxlavikContext.fits.addAll(listOf(StoredFit("ECM Rifter", eveData.shipType("Rifter").itemId,
            medSlotRack = listOf(StoredFit.StoredModule(ecm, Module.State.ACTIVE))))).single()
    }

    @Test
    fun `the window shows costs, flags an illegal ship and module, and makes new compositions`() = runComposeUiTest {
        tournament.addComposition(StoredComposition(name = "Brawl",
            ships = listOf(ship("Rifter", fitId = ecmRifter.fitId), ship("Rifter"), ship("Venture"))))
        setContent { OffscreenApplicationUi { TournamentWindowContent(tournament) } }
        // The second Rifter costs 6 under the duplicate penalty.
        onNodeWithText("Rifter (6)").assertExists()
        // 10 points is 4 + 6 for the two Rifters, so the Venture adds none.
        onNodeWithText("3/10 ships, 10/200 points").assertExists()
        onNodeWithText("Illegal ship").assertExists()
        // The ECM on the Rifter is the illegal module.
        onNodeWithText("1 illegal modules").assertExists()
        onNodeWithText("ECM Rifter").assertExists()
        // New adds a composition and shows it, so the counters read zero.
        onNodeWithText("New").performClick()
        onNodeWithText("0/10 ships, 0/200 points").assertExists()
        assertEquals(listOf("Brawl", "New Composition"), tournament.compositions.map { it.name })
    }

    @Test
    fun `a composition's clipboard text pastes back`() = runBlocking {
        val ships = listOf(ship("Rifter"), null, ship("Slasher", active = false), ship("Rifter", fitId = ecmRifter.fitId))
        val composition = tournament.addComposition(StoredComposition(name = "Kite", ships = ships))
        composition[9] = null // past the end there is no ship to take
        // Active ships are marked "+" with their cost, inactive ones "-" with no cost, and empty
        // slots are indented. The footer counts only the two active ships and sums their 4 + 6 =
        // 10 points.
        val text = composition.clipboardText(ExportCompositionOnly.copy(includeInactiveShips = true))
        assertEquals(
            "Kite\n+ Rifter       4\n  Empty Slot\n- Slasher    \n+ Rifter       6\n${"-".repeat(16)}\n  2 ships     10",
            text
        )
        // Pasting restores empty and inactive slots but no fits, so every fitId comes back null.
        val pasted = with(eveData) { compositionFromClipboardText(text, tournament) }
        assertEquals(StoredComposition(name = "Kite", ships = ships.map { it?.copy(fitId = null) }), pasted)

        // The backslashes keep Kotlin from reading the $ placeholders as string templates.
        IxlavikContext.settings.compositionExportTemplates =
            CompositionExportTemplatesSettings("== \$compName\$", "\$shipCount\$x \$shipName\$: \$fitName\$", "", "")
        val templated = composition.clipboardText(ExportCompositionOnly.copy(useTemplates = true))
        // The templated output lists only the two active Rifters; the unfitted one has an empty
        // fit name.
        assertEquals("== Kite\n1x Rifter: \n1x Rifter: ECM Rifter\n", templated)
    }

    @Test
    fun `a composition exported to XML reads back with its fits`() {
        // The & and < in the name and note check that XML escaping reads back unchanged.
        val composition = tournament.addComposition(StoredComposition(name = "Kite & Co", note = "Hold <range>",
            ships = listOf(ship("Rifter", fitId = ecmRifter.fitId), ship("Slasher", active = false))))
        val file = dir.resolve("comp.xml")
        writeCompositionXml(file, eveData, composition, IxlavikContext.fits)
        val result = file.reader().use { loadCompositionFromXml(eveData, it) }
        assertEquals("Kite & Co" to "Hold <range>", result.name to result.note)
        assertEquals(listOf("Rifter" to true, "Slasher" to false), result.ships.map { eveData.shipType(it.shipTypeId).name to it.active })
        // The exported fit reads back equal to the stored one except for its id, which is null.
        assertEquals(ecmRifter.storedFit!!.copy(id = null), result.ships[0].fit)
    }
}
