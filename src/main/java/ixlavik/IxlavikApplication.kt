/*
 * Wires the startup state into the windows. mainContent makes an AppState and runs its
 * initialization, while the windows read its status. Other windows and the startup dialogs appear
 * only once the status is Initialized. The status handler starts background work at that same
 * point.
 */
package ixlavik

import androidx.compose.ui.Modifier
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.Surface
import androidx.compose.material.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.WindowState
import compose.utils.KeyShortcutsManager
import compose.utils.LocalKeyShortcutsManager
import compose.utils.LocalWindow
import compose.utils.LocalWindowState
import eve.data.EveData
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import ixlavik.ui.AboutDialog
import ixlavik.ui.FitOpener
import ixlavik.ui.LocalFitOpener
import ixlavik.ui.LocalSnackbarHost
import ixlavik.ui.OnStartupDialogs
import ixlavik.ui.widgets.LocalStandardDialogs
import ixlavik.ui.widgets.ProvideStandardDialogs
import ixlavik.ui.widgets.StandardDialogs

/**
 * The application's content: its state, loaded in the background, and its windows.
 */
@Composable
fun mainContent(eveDataLoading: Deferred<EveData>, applicationScope: ApplicationScope) {
    // Remembered so that recompositions keep the same AppState and do not restart loading.
    val appState = remember { AppState() }
    // Keyed on appState, so initialization runs once and is cancelled if mainContent leaves the
    // composition.
    LaunchedEffect(appState) {
        appState.initialize(eveDataLoading)
    }
    applicationScope.IxlavikWindows(appState)
}

@Composable
fun ixlavikWindowsContent(
    applicationScope: ApplicationScope,
    appState: AppState,
    mainWindowState: WindowState,
    windowManager: IxlavikWindowManager
) {
    // The main window shows from the start, so it can display the loading status.
    applicationScope.MainWindow(appState, mainWindowState)
    // Other windows need the contexts that IxlavikContext.init creates.
    if (appState.status == AppState.Status.Initialized)
        windowManager.windowsContent()
    // Called on every composition regardless of the status.
    LaunchOnStartupIoProcesses(appState)
}

/**
 * The main window's body; hands [onDialogs] the window's standard dialogs.
 */
@Composable
fun mainWindowBody(onDialogs: (StandardDialogs) -> Unit, appState: AppState) {
    ProvideStandardDialogs {
        // Hands over the dialogs before the content composes, from inside ProvideStandardDialogs
        // so they are the ones this window provides.
        onDialogs(LocalStandardDialogs.current)
        MainWindowContent(appState)
        if (appState.status == AppState.Status.Initialized)
            // The startup dialogs wait until the data is loaded.
            OnStartupDialogs()
        // No About dialog when there is no window, as in offscreen content.
        LocalWindow.current?.let { AboutDialog(it) }
    }
}

/**
 * What every window provides to its content.
 */
@Composable
fun IxlavikWindowContent(
    state: WindowState,
    windowScope: FrameWindowScope,
    shortcutsManager: KeyShortcutsManager,
    fitOpener: FitOpener,
    content: @Composable FrameWindowScope.() -> Unit
) {
    // One snackbar host per window, kept across recompositions.
    val snackbarHostState = remember { SnackbarHostState() }
    // These locals let each window's content reach its own window, state, shortcuts, fit opener
    // and snackbar host.
    CompositionLocalProvider(
        LocalWindow provides windowScope.window,
        LocalWindowState provides state,
        LocalKeyShortcutsManager provides shortcutsManager,
        LocalFitOpener provides fitOpener,
        LocalSnackbarHost provides snackbarHostState,
    ) {
        // The theme's background and text colours, in every window
        Surface(Modifier.fillMaxSize()) {
            windowScope.content()
        }
    }
}

/**
 * The content of [OffscreenApplicationUi], with the standard dialogs a window provides.
 */
@Composable
fun OffscreenContent(content: @Composable () -> Unit) {
    // Offscreen content gets the same dialog provider as a window body, without the window locals.
    ProvideStandardDialogs(content)
}

/**
 * Once the program is initialized, checks for new releases and keeps the sign-in tokens fresh.
 */
fun launchOnStartupStatusHandler(): suspend (AppState.Status) -> Unit = { status ->
    if (status == AppState.Status.Initialized) {
        // coroutineScope returns only after both tasks end; if one throws, the other is cancelled.
        coroutineScope {
            launch { checkLatestIxlavikReleases() }
            launch { periodicallyRefreshEveSsoTokens() }
        }
    }
}
