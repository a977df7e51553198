/*
 * Checks app startup and settings persistence. AppState.initialize waits on a deferred EveData and
 * sets status to Initialized, or to Failed with a message when the deferred fails.
 * IxlavikSettings.load reads settings.json in USER_FILES_DIR. Changes made to the loaded object
 * reach that file some time after close returns.
 */
package ixlavik

import eve.data.EveData
import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class StartTest {
    @Test
    fun `the app state reaches Initialized on the shipped data`() = runBlocking {
        createUserDirs()
        IxlavikContext.settings = IxlavikSettings.load()
        val appState = AppState()
        // The data is already loaded here, so the deferred is completed before initialize reads
        // it.
        appState.initialize(CompletableDeferred(EveData.loadStandard()))
        assertIs<AppState.Status.Initialized>(appState.status)
    }

    @Test
    fun `a failed load shows its message`() = runBlocking {
        val appState = AppState()
        appState.initialize(CompletableDeferred<EveData>().apply { completeExceptionally(IllegalStateException("no data")) })
        // The failure message is "Loading failed:" and a newline, followed by the message of the
        // exception that completed the deferred.
        assertEquals("Loading failed:\nno data", (appState.status as AppState.Status.Failed).message)
    }

    @Test
    fun `settings are written to settings json and read back`() = runBlocking {
        createUserDirs()
        val file = File(USER_FILES_DIR, "settings.json")
        // Deleting the file means load starts from nothing, and the polling below cannot be
        // satisfied by a file left over from an earlier run.
        file.delete()
        val settings = IxlavikSettings.load()
        settings.colorThemeStyle = ColorThemeStyle.Dark
        settings.uiScaleFactorPct = 125
        settings.close()
        // The write can still be pending when close returns, so this checks every 50 ms until the
        // file holds "Dark", and fails with a timeout after 5 s.
        withTimeout(5000) {
            while (!file.exists() || !file.readText().contains("Dark")) delay(50)
        }
        val reloaded = IxlavikSettings.load()
        assertEquals(ColorThemeStyle.Dark, reloaded.colorThemeStyle)
        assertEquals(125, reloaded.uiScaleFactorPct)

        // A settings file cut short in its write loads as the defaults
        file.writeText(file.readText().take(20))
        // System is the value expected when loading falls back to the defaults.
        assertEquals(ColorThemeStyle.System, IxlavikSettings.load().colorThemeStyle)
    }
}
