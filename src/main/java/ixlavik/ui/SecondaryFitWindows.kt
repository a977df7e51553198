/*
 * Renders one window for each entry in the window manager's secondary fit window list. Each window
 * is keyed by its settings object, so it keeps its own window state. An entry whose fit handle is
 * null or deleted is closed from a SideEffect after composition. The other entries show
 * FitWindowContent inside the standard dialogs.
 */
package ixlavik.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.key
import androidx.compose.ui.window.WindowPosition
import ixlavik.IxlavikWindow
import ixlavik.LocalIxlavikWindowManager
import ixlavik.rememberWindowStateAndUpdateSettings
import ixlavik.ui.widgets.ProvideStandardDialogs

/**
 * The fits open in windows of their own, each with its editor and stats; a window closes when its
 * fit is deleted.
 */
@Composable
fun SecondaryFitWindows() {
    val windowManager = LocalIxlavikWindowManager.current
    for (windowSettings in windowManager.secondaryFitWindows) {
        key(windowSettings) {
            val fitHandle = windowSettings.fitHandle
            // Closing from a SideEffect leaves secondaryFitWindows untouched while this loop is
            // iterating over it during composition.
            if ((fitHandle == null) || fitHandle.isDeleted)
                SideEffect { windowManager.closeSecondaryFitWindow(windowSettings) }
            else IxlavikWindow(
                onCloseRequest = { windowManager.closeSecondaryFitWindow(windowSettings) },
                state = rememberWindowStateAndUpdateSettings(
                    windowSettings,
                    defaultPosition = { WindowPosition.PlatformDefault },
                    defaultSize = { IxlavikTheme.sizes.mainWindowDefaultSize },
                ),
                title = fitHandle.name,
            ) {
                ProvideStandardDialogs {
                    FitWindowContent(fitHandle)
                }
            }
        }
    }
}
