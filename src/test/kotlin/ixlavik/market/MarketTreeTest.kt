/*
 * Tests the market search filter and the market tree UI. The init block sets up the user
 * directories, test settings and full app state for each test instance. marketTree renders the
 * tree beside its right panel, with the selected group held in state that the tree's callback
 * sets. Unfiltered, it browses from Ships to Frigate and checks the context menu position;
 * filtered, it expects only the groups of matching items.
 */
package ixlavik.market

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.click
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performMouseInput
import androidx.compose.ui.test.rightClick
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.unit.dp
import eve.data.EveData
import eve.data.EveItemType
import ixlavik.AppState
import ixlavik.IxlavikContext
import ixlavik.IxlavikSettings
import ixlavik.OffscreenApplicationUi
import ixlavik.createUserDirs
import ixlavik.ui.market.MarketTree
import ixlavik.ui.market.MarketTreeGroupItem
import ixlavik.ui.market.marketItemsFilter
import ixlavik.ui.market.marketTreeRightPanel
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

@OptIn(ExperimentalTestApi::class)
class MarketTreeTest {
    init {
        createUserDirs()
        IxlavikContext.settings = IxlavikSettings.forTest()
        runBlocking { AppState().initialize(CompletableDeferred(EveData.loadStandard())) }
    }

    /**
     * Runs the suspending filter over all market items. Blank text gives null, as the first test
     * checks.
     */
    private fun filter(text: String) = runBlocking { marketItemsFilter(IxlavikContext.autoSuggest.allMarketItems, text) }

    /**
     * A null filter means no filtering: every item passes the predicate and the tree is told no
     * filter is active.
     */
    private fun marketTree(filter: Set<EveItemType>?) = runComposeUiTest {
        var group: MarketTreeGroupItem? by mutableStateOf(null)
        setContent {
            OffscreenApplicationUi {
                Row {
                    // The arguments are the group-selection callback, the item predicate and
                    // whether a filter is active.
                    MarketTree({ group = it }, { filter?.contains(it) ?: true }, filter != null, Modifier.width(300.dp))
                    marketTreeRightPanel(group)
                }
            }
        }
        if (filter == null) {
            onNodeWithText("Ships").performMouseInput { click() }
            onNodeWithText("Frigate").performMouseInput { click() }
            // After Frigate is selected, both the "High" text and the Rifter are shown.
            onNodeWithText("High").assertExists()
            onNodeWithText("Rifter").assertExists()
            // The context menu opens where a row is right-clicked
            val row = onNodeWithText("Executioner").performMouseInput { rightClick() }.getBoundsInRoot()
            val menuTop = onNodeWithText("Copy").getBoundsInRoot().top
            // The menu's top edge must lie within the right-clicked row's vertical bounds.
            assertTrue(menuTop in row.top..row.bottom, "menu at $menuTop, row at ${row.top}")
        } else {
            // No ship matches "gyrostab", so the Ships group is absent.
            onNodeWithText("Ships").assertDoesNotExist()
            onNodeWithText("Gyrostabilizer").performMouseInput { click() }
            onNodeWithText("CPU").assertExists()
            onNodeWithText("Gyrostabilizer II").assertExists()
        }
    }

    @Test
    fun `the search filter finds the matching market items`() {
        // The lowercase query matches the capitalised item names.
        assertEquals(setOf("Gyrostabilizer I", "Gyrostabilizer II"), filter("gyrostab")!!.map { it.name }.toSet())
        // Whitespace-only text gives null, which marketTree treats as no filter.
        assertNull(filter(" "))
    }

    @Test
    fun `a ship group lists its ships`() = marketTree(null)

    @Test
    fun `searching shows only the matching items' groups`() = marketTree(filter("gyrostab"))
}
