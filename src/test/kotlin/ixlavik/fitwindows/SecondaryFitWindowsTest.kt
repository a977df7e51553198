/*
 * Checks that the window manager keeps the stored list of secondary fit windows in step with the
 * windows it opens and closes. The test first sets up the global context with test settings and a
 * temporary user directory, then adds two fits, and reads the stored list after each call.
 */
package ixlavik.fitwindows

import androidx.compose.ui.window.WindowState
import eve.data.EveData
import ixlavik.IxlavikContext
import ixlavik.IxlavikSettings
import ixlavik.IxlavikWindowManager
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking

class SecondaryFitWindowsTest {
    @Test
    fun `opening and closing a secondary fit window updates the stored window settings`() = runBlocking {
        val eveData = EveData.loadStandard()
        IxlavikContext.settings = IxlavikSettings.forTest()
        IxlavikContext.init(eveData, Files.createTempDirectory("ixlavik").toFile())
        val rifter = IxlavikContext.fits.add(eveData.shipType("Rifter"), "Rifter")
        val slasher = IxlavikContext.fits.add(eveData.shipType("Slasher"), "Slasher")
        val windowManager = IxlavikWindowManager(WindowState(), this)
        // The assertions below read this one reference, so they expect it to reflect every later
        // open and close.
        val stored = IxlavikContext.settings.secondaryFitWindows

        windowManager.openFitInSecondaryWindow(rifter)
        // Opening the same fit twice leaves a single entry.
        windowManager.openFitInSecondaryWindow(rifter)
        assertEquals(listOf(rifter), stored.map { it.fitHandle })

        windowManager.closeSecondaryFitWindow(windowManager.secondaryFitWindows.single())
        // Closing keeps the entry with a null fit handle. The next open fills that entry instead
        // of appending a new one.
        assertEquals(listOf(null), stored.map { it.fitHandle })
        windowManager.openFitInSecondaryWindow(slasher)
        assertEquals(listOf(slasher), stored.map { it.fitHandle })
    }
}
