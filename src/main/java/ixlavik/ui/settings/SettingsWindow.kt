/*
 * Shows the settings window only while the window manager's settings state is Open, and closes it
 * through the same manager. The content is a list of panes built from SettingsPane entries, and
 * the selected pane is read from and written to that Open state. The window is sized from the
 * theme and centered on the main window. Two further composables render pane bodies: an About view
 * and an editor for fit export options that writes straight into the shared settings.
 */
package ixlavik.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import compose.utils.rememberCenteredWindowState
import compose.widgets.ContentWithScrollbar

import ixlavik.LocalIxlavikWindowManager
import ixlavik.IxlavikContext
import ixlavik.IxlavikWindow
import ixlavik.ui.AboutDialogContent
import ixlavik.ui.FitExportOptionsEditor
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.widgets.Panes

@Composable
fun SettingsWindow() {
    val windowManager = LocalIxlavikWindowManager.current
    val state = windowManager.settingsWindowState
    // Any state other than Open returns before a window is created, so nothing is shown.
    if (state !is SettingsWindowState.Open) return

    IxlavikWindow(
        state = rememberCenteredWindowState(
            referenceWindowState = windowManager.mainWindowState,
            size = IxlavikTheme.sizes.settingsWindowDefaultSize,
        ),
        onCloseRequest = windowManager::closeSettingsWindow,
        title = "Settings",
    ) {
        SettingsWindowContent(state)

        // Bring the window to the front when the settings are (re)opened
        LaunchedEffect(state, window) {
            window.toFront()
        }
    }
}

@Composable
private fun SettingsWindowContent(state: SettingsWindowState.Open) {
    // The selected pane lives in the Open state, so switching panes writes back to it and the
    // selection is kept for as long as that state is. Keyed by the state, so a reopening while
    // open does not leave the panes writing to the state it replaced.
    key(state) {
        Panes(
            SettingsPane.entries,
            Modifier.width(IxlavikTheme.sizes.settingsPaneListWidth),
            { pane ->
                if (pane.verticallyScrollable)
                    // The scrollbar and verticalScroll share the scrollState visible in this
                    // block, so the bar tracks the pane's scroll position; panes that are not
                    // vertically scrollable get no scroll container at all.
                    ContentWithScrollbar(Modifier.fillMaxSize()) { Box(Modifier.verticalScroll(scrollState)) { pane.content() } }
                else
                    pane.content()
            },
            state.pane,
            { state.pane = it },
        )
    }
}

@Composable
internal fun AboutPane() {
    Box(
        modifier = Modifier
            .fillMaxWidth(),
        contentAlignment = Alignment.TopCenter,
    ) {
        // Padding is applied twice, so the top gets two xxxlarge steps and the other sides one.
        AboutDialogContent(
            modifier = Modifier
                .width(IxlavikTheme.sizes.aboutDialogWidth)
                .padding(IxlavikTheme.spacing.xxxlarge)
                .padding(top = IxlavikTheme.spacing.xxxlarge),
        )
    }
}

@Composable
internal fun FitExportOptionsPane() {
    // The settings object is read once per composition, and every edit below replaces its
    // regularFitExportOptions value.
    val settings = IxlavikContext.settings
    Column(
        modifier = Modifier.padding(IxlavikTheme.spacing.edgeMargins),
        verticalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.large),
        horizontalAlignment = Alignment.Start,
    ) {
        Text("When copying a fit to the clipboard, include:")
        // The editor is controlled: it shows the current options and hands each change back for
        // storage.
        FitExportOptionsEditor(
            settings.regularFitExportOptions,
            onChange = { settings.regularFitExportOptions = it },
        )
    }
}
