/*
 * Drives the fit list panel through one sequence: make a Rifter fit named Alpha, rename it,
 * duplicate it, delete the copy, and search. After each step it waits until the stored handles
 * match. The panel's text fields are used by index: 0 is the search field, and 1 is the field that
 * takes a ship and then a name.
 */
package ixlavik.fitlist

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.runComposeUiTest
import eve.data.EveData
import ixlavik.IxlavikContext
import ixlavik.IxlavikSettings
import ixlavik.OffscreenApplicationUi
import ixlavik.ui.FitListPanel
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking

@OptIn(ExperimentalTestApi::class)
class FitListTest {
    @Test
    fun `fits are made, renamed, duplicated, deleted and searched in the fit list`() = runComposeUiTest {
        // The context is set up inside the UI test, before setContent, so the panel reads a ready
        // context.
        IxlavikContext.settings = IxlavikSettings.forTest()
        runBlocking { IxlavikContext.init(EveData.loadStandard(), Files.createTempDirectory("ixlavik").toFile()) }
        val fits = IxlavikContext.fits
        setContent { OffscreenApplicationUi { FitListPanel(Modifier.fillMaxSize()) } }
        val textFields = onAllNodes(hasSetTextAction())
        // Sorted, so the checks do not depend on the order of the handles.
        fun names() = fits.handles.map { it.name }.sorted()
        fun enterText(text: String) {
            textFields[1].performTextReplacement(text)
            textFields[1].performKeyInput { pressKey(Key.Enter) }
        }
        // Opens the actions menu of the row at rowIndex and clicks the named action.
        fun fitAction(rowIndex: Int, action: String) {
            onAllNodesWithContentDescription("Fit actions")[rowIndex].performClick()
            onNodeWithText(action).performClick()
        }

        onNodeWithText("New Fit").performClick()
        textFields[1].performTextInput("Rifter")
        // Two nodes showing "Rifter" means the typed text plus one suggestion, so Enter then picks
        // the ship.
        waitUntil { onAllNodesWithText("Rifter").fetchSemanticsNodes().size == 2 }
        // After the ship is picked, the same field takes the fit's name, which enterText supplies.
        textFields[1].performKeyInput { pressKey(Key.Enter) }
        enterText("Alpha")
        waitUntil { names() == listOf("Alpha") }
        onNodeWithText("Alpha").assertExists()

        fitAction(0, "Rename")
        enterText("Beta")
        waitUntil { names() == listOf("Beta") }

        fitAction(0, "Duplicate")
        waitUntil { names() == listOf("Beta", "Beta copy") }
        onNodeWithText("Beta copy").assertExists()

        // Row 1 is the copy, and the second "Delete" click confirms the deletion.
        fitAction(1, "Delete")
        onNodeWithText("Delete").performClick()
        waitUntil { names() == listOf("Beta") }
        onNodeWithText("Beta copy").assertDoesNotExist()

        // No fit matches "Punisher", so the list shows "No matches".
        textFields[0].performTextInput("Punisher")
        waitUntil { onAllNodesWithText("No matches").fetchSemanticsNodes().size == 1 }
        // "rift" matches the remaining fit through its ship type, Rifter, not through its name,
        // Beta.
        textFields[0].performTextReplacement("rift")
        waitUntil { onAllNodesWithText("Beta").fetchSemanticsNodes().size == 1 }
        assertEquals("Rifter", IxlavikContext.eveData.shipType(fits.handles.single().shipTypeId).name)
    }
}
