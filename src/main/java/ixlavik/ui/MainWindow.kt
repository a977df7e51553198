/*
 * Lays out the main window: a fixed-width fit list on the left, and the shown fit's editor and
 * stats on the right. A status bar sits below, and a snackbar host draws over everything. The
 * shown fit is local state seeded from the main window settings. It is changed only through the
 * FitOpener this composable provides, which writes both the state and the settings.
 */
package ixlavik.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material.Divider
import androidx.compose.material.SnackbarHost
import androidx.compose.ui.Alignment
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.produceState
import compose.utils.LocalKeyShortcutsManager
import ixlavik.FitHandle
import ixlavik.IxlavikContext
import ixlavik.LocalIxlavikWindowManager
import ixlavik.fitting.Fit
import ixlavik.tournaments.currentTournamentDescriptor
import ixlavik.tournaments.toggleUseCurrentTournamentRules
import ixlavik.ui.fiteditor.FitEditor
import ixlavik.ui.fitstats.FitStats

/**
 * The main window's content once the program is initialized: the fit list, the opened fit and the
 * status bar.
 */
@Composable
fun MainWindowContent() {
    val windowManager = LocalIxlavikWindowManager.current
    val mainWindowSettings = IxlavikContext.settings.mainWindow
    // Remembered once, so a later change to the settings' fit handle does not reach this state;
    // openFitInCurrentWindow keeps the two in step.
    var shownFit by remember { mutableStateOf(mainWindowSettings.fitHandle) }
    // Keyed on the window manager, so the opener is rebuilt only if the manager changes. It writes
    // the shownFit state delegate, which makes this function recompose.
    val fitOpener = remember(windowManager) {
        object : FitOpener {
            override val canOpenFitsInCurrentWindow get() = true

            override fun openFitInCurrentWindow(fitHandle: FitHandle) {
                shownFit = fitHandle
                mainWindowSettings.fitHandle = fitHandle
            }

            override fun openFitInSecondaryWindow(fitHandle: FitHandle) =
                windowManager.openFitInSecondaryWindow(fitHandle)
        }
    }

    // The tournament-rules shortcut is registered only in compositions that see a non-null
    // tournament descriptor.
    if (currentTournamentDescriptor != null)
        LocalKeyShortcutsManager.current.register(ToggleUseTournamentRulesKeyShortcut) { toggleUseCurrentTournamentRules() }

    CompositionLocalProvider(LocalFitOpener provides fitOpener) {
        Box(Modifier.fillMaxSize()) {
            Column(Modifier.fillMaxSize().background(IxlavikTheme.colors.base().background)) {
                Row(Modifier.weight(1f).fillMaxWidth()) {
                    FitListPanel(Modifier.width(300.dp).fillMaxHeight())
                    Divider(Modifier.fillMaxHeight().width(1.dp))
                    Box(Modifier.weight(1f).fillMaxHeight()) {
                        // A deleted fit shows nothing. key(it) gives each handle its own
                        // composition, so switching fits throws away the previous fit's remembered
                        // state instead of reusing it.
                        shownFit?.takeIf { !it.isDeleted }?.let { key(it) { FitWindowContent(it) } }
                    }
                }
                Divider()
                BottomStatusBar()
            }
            // Placed last in the Box, so snackbars draw over the content, at the bottom centre.
            SnackbarHost(LocalSnackbarHost.current, Modifier.align(Alignment.BottomCenter))
        }
    }
}

/**
 * A fit's editor and stats, as the main window and the secondary fit windows show them.
 */
@Composable
fun FitWindowContent(fitHandle: FitHandle) {
    // The engine fit loads asynchronously. Until it arrives the value is null and nothing is
    // drawn, and keying produceState on the handle restarts the load when the handle changes. The
    // stats pane is fixed at 400 dp and the editor takes the rest of the width.
    val fit = produceState<Fit?>(null, fitHandle) { value = IxlavikContext.fits.engineFitOf(fitHandle) }.value ?: return
    Row(Modifier.fillMaxSize()) {
        FitEditor(fitHandle, Modifier.weight(1f).fillMaxHeight())
        Divider(Modifier.fillMaxHeight().width(1.dp))
        FitStats(fit, Modifier.width(400.dp).fillMaxHeight())
    }
}
