/*
 * Drives the XML import dialog with a file of four fittings: a nameless one, a new one, one named
 * like a fit already stored, and one with an unknown ship type. A fit named "Stored" is saved
 * first, then the file is written and the dialog rendered. The test clicks import and captures
 * what onImport receives. The assertions check the load summary, the listing of the stored and
 * broken fits, and that only the new fit is imported, with only its own items.
 */
package ixlavik.formats

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.test.waitUntilExactlyOneExists
import androidx.compose.ui.test.hasText
import eve.data.EveData
import ixlavik.IxlavikContext
import ixlavik.IxlavikSettings
import ixlavik.fitting.Module
import ixlavik.storage.StoredFit
import ixlavik.ui.ImportFitsFromXmlDialog
import ixlavik.ui.IxlavikTheme
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking

@OptIn(ExperimentalTestApi::class)
class ImportFitsFromXmlTest {
    @Test
    fun `the fits of an XML file are listed as new, already stored or failed, and the new ones imported`() {
        val dir = Files.createTempDirectory("ixlavik").toFile()
        val eveData = EveData.loadStandard()
        runBlocking {
            IxlavikContext.settings = IxlavikSettings.forTest()
            IxlavikContext.init(eveData, dir)
            val damageControl = eveData.moduleTypes.first { it.name == "Damage Control II" }.itemId
            // This has the same name and ship as the third fitting in the file, which the dialog
            // is expected to list as "Stored (Rifter)".
            IxlavikContext.fits.addAll(listOf(StoredFit(
                name = "Stored",
                shipTypeId = eveData.shipType("Rifter").itemId,
                lowSlotRack = listOf(StoredFit.StoredModule(damageControl, Module.State.ACTIVE))
            )))
        }
        // The nameless fitting's items must not leak into the next one
        val file = dir.resolve("fits.xml").apply { writeText("""
            <fittings>
              <fitting><shipType value="Rifter"/><hardware slot="low slot 2" type="Damage Control II"/></fitting>
              <fitting name="Brawler"><shipType value="Rifter"/><hardware slot="med slot 0" type="1MN Afterburner II"/>
                <hardware slot="drone bay" qty="2" type="Hobgoblin II"/></fitting>
              <fitting name="Stored"><shipType value="Rifter"/><hardware slot="low slot 0" type="Damage Control II"/></fitting>
              <fitting name="Broken"><shipType value="Nosuchship"/></fitting>
            </fittings>
        """.trimIndent()) }
        // The onImport callback sets this to a copy of what it is given. It is read after the UI
        // test ends.
        var imported: List<StoredFit> = emptyList()
        runComposeUiTest {
            setContent {
                IxlavikTheme {
                    ImportFitsFromXmlDialog(file, onImport = { imported = it.toList() }, onDismiss = {})
                }
            }
            // Waits up to 10 seconds for the summary to report 2 of the 4 fittings loaded.
            waitUntilExactlyOneExists(hasText("Loaded 2/4 fits"), 10_000)
            onNodeWithText("Stored (Rifter)").assertExists()
            onNodeWithText("Broken (Nosuchship)").assertExists()
            // Of the listed fits, only Brawler ends up in the imported list.
            onNodeWithText("Import Selected Fits").performClick()
        }
        val brawler = imported.single()
        assertEquals("Brawler", brawler.name)
        // The Damage Control II of the nameless fitting before Brawler is not in Brawler's low
        // rack.
        assertEquals(emptyList(), brawler.lowSlotRack)
        // "med slot 0" becomes the first med slot entry.
        assertEquals("1MN Afterburner II", eveData.itemType(brawler.medSlotRack.single()!!.itemId).name)
        // The qty attribute becomes the drone group's amount.
        assertEquals(2, brawler.drones.single().amount)
    }
}
