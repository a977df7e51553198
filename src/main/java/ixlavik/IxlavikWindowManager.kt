/*
 * Keeps the program's secondary windows as Compose snapshot state and composes a window for each
 * one that is open. Secondary fit, market tree and tournament windows are also recorded in
 * IxlavikContext.settings, so those open at exit come back on the next start. Settings, graphs,
 * item info and optimizer windows live only in memory. The manager must be supplied through
 * LocalIxlavikWindowManager before windowsContent or IxlavikWindow runs. The shared helpers
 * restore saved window bounds, write them back while the window floats, scale density by the UI
 * scale, and close windows on a key shortcut.
 */
package ixlavik

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalViewConfiguration
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogState
import androidx.compose.ui.window.DialogWindow
import androidx.compose.ui.window.DialogWindowScope
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState
import androidx.compose.ui.window.rememberDialogState
import androidx.compose.ui.window.rememberWindowState

import compose.input.KeyShortcut
import compose.utils.KeyShortcutsManager
import compose.widgets.ViewConfigurationForDragToReorder

import java.awt.Dimension
import java.awt.GraphicsEnvironment
import java.awt.Toolkit

import kotlinx.coroutines.CoroutineScope

import org.jetbrains.skiko.OS
import org.jetbrains.skiko.hostOs

import ixlavik.optimizer.FitOptimizerWindow
import ixlavik.ui.FitOpenerInNewWindowOnly
import ixlavik.ui.SecondaryFitWindows
import ixlavik.ui.applicationUiScale
import ixlavik.ui.bitmapResourcePainter
import androidx.compose.ui.awt.ComposeWindow
import eve.data.EveItemType
import ixlavik.fitting.EveItem
import ixlavik.ui.EveItemInfoWindowState
import ixlavik.ui.EveItemInfoWindows
import ixlavik.tournaments.TournamentDescriptor
import ixlavik.ui.graphs.GraphsWindow
import ixlavik.ui.graphs.GraphsWindowPane
import ixlavik.ui.graphs.GraphsWindowState
import ixlavik.ui.market.MarketTreeWindow
import ixlavik.ui.tournaments.TournamentWindow
import ixlavik.ui.settings.SettingsPane
import ixlavik.ui.settings.SettingsWindow
import ixlavik.ui.settings.SettingsWindowState

/**
 * Opens, closes and shows the program's windows other than the main one.
 */
@Stable
class IxlavikWindowManager(
    val mainWindowState: WindowState,
    private val coroutineScope: CoroutineScope,
) {
    /**
     * The settings of the open secondary fit windows.
     */
    val secondaryFitWindows = mutableStateListOf<IxlavikSettings.FitWindowSettings>()

    /**
     * Does nothing if a window for this fit is already listed, so each fit has at most one
     * secondary window. The entry returned by onWindowAdded is both shown here and recorded in the
     * saved settings.
     */
    fun openFitInSecondaryWindow(fitHandle: FitHandle) {
        if (secondaryFitWindows.none { it.fitHandle == fitHandle })
            secondaryFitWindows += IxlavikContext.settings.secondaryFitWindows.onWindowAdded(fitHandle)
    }

    /**
     * Removes the entry from both the shown list and the saved settings, so the window does not
     * reopen on the next start.
     */
    fun closeSecondaryFitWindow(windowSettings: IxlavikSettings.FitWindowSettings) {
        secondaryFitWindows -= windowSettings
        IxlavikContext.settings.secondaryFitWindows.onWindowRemoved(windowSettings)
    }

    var settingsWindowState: SettingsWindowState by mutableStateOf<SettingsWindowState>(SettingsWindowState.Closed)
        private set

    /**
     * Opens the settings window on [pane], or shows it there and brings it to the front if it is open.
     */
    fun showSettingsWindow(pane: SettingsPane = SettingsPane.default) {
        settingsWindowState = SettingsWindowState.Open(pane)
    }

    fun closeSettingsWindow() {
        settingsWindowState = SettingsWindowState.Closed
    }

    /**
     * Starts Open when the saved settings say the window was open at the last exit.
     */
    var marketTreeWindowState: SimpleSavedWindowState by mutableStateOf(
        IxlavikContext.settings.marketTreeWindow.let {
            if (it.open) SimpleSavedWindowState.Open(it) else SimpleSavedWindowState.Closed
        }
    )
        private set

    /**
     * When the window is already open, this only brings it to the front. If the window has not
     * been shown yet, window is null and the call does nothing. Otherwise the open flag is saved
     * before the state switches to Open.
     */
    fun showMarketTreeWindow() {
        val state = marketTreeWindowState
        if (state is SimpleSavedWindowState.Open) {
            state.window?.toFront()
            return
        }
        IxlavikContext.settings.marketTreeWindow.open = true
        marketTreeWindowState = SimpleSavedWindowState.Open(IxlavikContext.settings.marketTreeWindow)
    }

    fun closeMarketTreeWindow() {
        IxlavikContext.settings.marketTreeWindow.open = false
        marketTreeWindowState = SimpleSavedWindowState.Closed
    }

    /**
     * The open item info windows; one per item.
     */
    val itemInfoWindowStates = mutableStateListOf<EveItemInfoWindowState>()

    fun showItemInfoWindow(item: EveItem<*>) = showItemInfoWindow(item.type, item)

    /**
     * Windows are matched on both type and item. Opening a bare type and then a specific item of
     * that type gives two windows, while opening the same pair twice brings the first one forward.
     */
    fun showItemInfoWindow(itemType: EveItemType, item: EveItem<*>? = null) {
        val state = itemInfoWindowStates.find { it.itemType == itemType && it.item == item }
        if (state != null)
            state.window?.toFront()
        else
            itemInfoWindowStates += EveItemInfoWindowState(itemType, item)
    }

    /**
     * Removes by equality from the list, which drops the window from composition.
     */
    fun closeItemInfoWindow(state: EveItemInfoWindowState) {
        itemInfoWindowStates -= state
    }

    /**
     * The tournament whose compositions window is open; null while it is closed. An open window
     * opens again on the next start.
     */
    var tournamentWindowTournament: TournamentDescriptor? by mutableStateOf(IxlavikContext.settings.tournamentWindow.tournamentDescriptor)
        private set

    /**
     * Replaces any tournament already shown, so there is at most one such window. The choice is
     * saved so the window reopens on the next start.
     */
    fun showTournamentWindow(tournament: TournamentDescriptor) {
        IxlavikContext.settings.tournamentWindow.tournamentDescriptor = tournament
        tournamentWindowTournament = tournament
    }

    fun closeTournamentWindow() {
        IxlavikContext.settings.tournamentWindow.tournamentDescriptor = null
        tournamentWindowTournament = null
    }

    var graphsWindowState: GraphsWindowState by mutableStateOf<GraphsWindowState>(GraphsWindowState.Closed)
        private set

    /**
     * Opens the graphs window on [pane], showing [initialFit] if given.
     */
    fun showGraphsWindow(pane: GraphsWindowPane, initialFit: FitHandle? = null) {
        // Each call makes a new Open value, so calling while the window is open replaces its pane
        // and initial fit.
        graphsWindowState = GraphsWindowState.Open(pane, initialFit, IxlavikContext.settings.graphs)
    }

    fun closeGraphsWindow() {
        graphsWindowState = GraphsWindowState.Closed
    }

    /**
     * The fit whose optimizer window is open; null while it is closed.
     */
    var fitOptimizerWindowFit: FitHandle? by mutableStateOf(null)
        private set

    /**
     * Setting another fit replaces the previous one, so only one optimizer window exists at a
     * time.
     */
    fun showFitOptimizerWindow(fitHandle: FitHandle) {
        fitOptimizerWindowFit = fitHandle
    }

    fun closeFitOptimizerWindow() {
        fitOptimizerWindowFit = null
    }

    /**
     * The windows that are open.
     */
    @Composable
    fun windowsContent() {
        // The secondary fit windows open at the last exit come back
        LaunchedEffect(Unit) {
            // Runs once when windowsContent enters composition. Only saved entries that still have
            // a fit handle are restored.
            secondaryFitWindows += IxlavikContext.settings.secondaryFitWindows.filter { it.fitHandle != null }
        }
        SecondaryFitWindows()
        SettingsWindow()
        MarketTreeWindow()
        EveItemInfoWindows()
        TournamentWindow()
        GraphsWindow()
        FitOptimizerWindow()
    }
}

/**
 * What a window manager keeps of an open window.
 */
@Stable
abstract class IxlavikWindowInfo {
    /**
     * The window, once shown; to bring it to front.
     */
    var window: ComposeWindow? = null
}

/**
 * Reading this without a provider throws IllegalStateException with the given message.
 */
val LocalIxlavikWindowManager =
    staticCompositionLocalOf<IxlavikWindowManager> { error("No WindowManager provided") }

/**
 * The default lower bound that rememberWindowStateAndUpdateSettings applies to restored window
 * sizes.
 */
private val DefaultMinWindowSize = DpSize(200.dp, 160.dp)

// A smaller UI scale is used when the usable screen area is too small
val DefaultApplicationUiScale by lazy {
    // The usable area is the default screen's bounds minus its insets, such as a taskbar. For
    // example, a 1920×1080 screen with a 40-pixel bottom inset gives 1920×1040, which passes both
    // checks and yields 1. A 1366×768 screen fails the width check and yields 0.75. The value is
    // computed once, on first access.
    val gfxConfig = GraphicsEnvironment.getLocalGraphicsEnvironment().defaultScreenDevice.defaultConfiguration
    val screenSize = gfxConfig.bounds
    val screenInsets = Toolkit.getDefaultToolkit().getScreenInsets(gfxConfig)
    val usableScreenSize = Dimension(
        screenSize.width - screenInsets.left - screenInsets.right,
        screenSize.height - screenInsets.top - screenInsets.bottom,
    )
    if (1480f > usableScreenSize.width ||
        914.7095179233621 > usableScreenSize.height
    )
        0.75f
    else
        1f
}

@Composable
fun rememberWindowStateAndUpdateSettings(
    windowSettings: IxlavikSettings.WindowSettings,
    defaultPosition: () -> WindowPosition,
    defaultSize: () -> DpSize,
    minimumSize: DpSize = DefaultMinWindowSize,
): WindowState {
    // The state is rebuilt only when a different settings object is passed. The default lambdas
    // are called only when no position or size was saved.
    val state = remember(windowSettings) {
        WindowState(
            position = windowSettings.position ?: defaultPosition(),
            size = windowSettings.size ?: defaultSize(),
        ).also { it.enforceGoodInitialState(minimumSize) }
    }
    // The collect never completes on its own. The effect stops when its keys change or it leaves
    // composition. Bounds are saved only while the window is Floating, so maximized or fullscreen
    // bounds do not overwrite the saved floating ones. A change to placement alone does not emit,
    // because the flow tracks only position and size.
    LaunchedEffect(windowSettings, state) {
        // Write the window's position and size back into the settings when they change
        snapshotFlow { state.position to state.size }
            .collect {
                if (state.placement == WindowPlacement.Floating) {
                    windowSettings.setBounds(state)
                }
            }
    }
    return state
}

/**
 * An Unspecified size is left for the platform to choose. Otherwise each dimension is raised on
 * its own. For example, 150×300 with a minimum of 200×160 becomes 200×300.
 */
fun WindowState.enforceGoodInitialState(minimumSize: DpSize) {
    if (size == DpSize.Unspecified) return
    if (size.width < minimumSize.width || size.height < minimumSize.height) {
        size = DpSize(
            size.width.coerceAtLeast(minimumSize.width),
            size.height.coerceAtLeast(minimumSize.height),
        )
    }
}

@Composable
private fun defaultWindowIcon(): Painter? =
    if (hostOs == OS.MacOS)
        null
    else
        bitmapResourcePainter("icons/window_icon.png")

@Composable
fun ProvideWindowCompositionLocals(content: @Composable () -> Unit) {
    // The platform density is read before it is overridden, then multiplied by the application UI
    // scale. For example, a density of 2.0 with a scale of 0.75 gives 1.5.
    val standardDensity = LocalDensity.current.density
    CompositionLocalProvider(
        LocalDensity provides Density(standardDensity * applicationUiScale),
        LocalViewConfiguration provides ViewConfigurationForDragToReorder(),
        content = content,
    )
}

@Composable
fun IxlavikWindow(
    onCloseRequest: () -> Unit,
    state: WindowState = rememberWindowState(),
    visible: Boolean = true,
    title: String = "Untitled",
    icon: Painter? = defaultWindowIcon(),
    undecorated: Boolean = false,
    transparent: Boolean = false,
    resizable: Boolean = true,
    enabled: Boolean = true,
    focusable: Boolean = true,
    alwaysOnTop: Boolean = false,
    onPreviewKeyEvent: (KeyEvent) -> Boolean = remember { { false } },
    onKeyEvent: (KeyEvent) -> Boolean = remember { { false } },
    content: @Composable FrameWindowScope.() -> Unit,
) {
    // One manager per window, kept across recompositions and handed to IxlavikWindowContent
    // together with the fit opener.
    val shortcutsManager = remember { KeyShortcutsManager() }
    val windowManager = LocalIxlavikWindowManager.current
    // Rebuilt only when a different window manager is provided.
    val fitOpener = remember(windowManager) { FitOpenerInNewWindowOnly(windowManager) }
    Window(
        onCloseRequest,
        state, visible,
        title,
        icon,
        undecorated,
        transparent, resizable, enabled, focusable, alwaysOnTop,
        onPreviewKeyEvent = {
            when {
                // Handlers are tried in order: the caller's handler, then the shortcuts manager,
                // then the close shortcut. The first one that returns true consumes the event.
                // Close fires only on key down, but both down and up are consumed, so the key-up
                // never reaches the content.
                onPreviewKeyEvent(it) -> true
                shortcutsManager.onKeyEvent(it) -> true
                KeyShortcut.closeUi.matches(it) -> {
                    if (it.type == KeyEventType.KeyDown) onCloseRequest()
                    true
                }
                else -> false
            }
        },
        onKeyEvent = onKeyEvent,
        content = {
            ProvideWindowCompositionLocals {
                // The FrameWindowScope receiver is passed explicitly, so the content still runs in
                // the window's scope inside the provider.
                IxlavikWindowContent(state, this, shortcutsManager, fitOpener, content)
            }
            windowBackgroundFlashingOnCloseWorkaround()
        },
    )
}

@Composable
fun IxlavikDialogWindow(
    onCloseRequest: () -> Unit,
    state: DialogState = rememberDialogState(),
    visible: Boolean = true,
    title: String = "Untitled",
    icon: Painter? = defaultWindowIcon(),
    undecorated: Boolean = false,
    transparent: Boolean = false,
    resizable: Boolean = true,
    enabled: Boolean = true,
    focusable: Boolean = true,
    onPreviewKeyEvent: (KeyEvent) -> Boolean = remember { { false } },
    onKeyEvent: (KeyEvent) -> Boolean = remember { { false } },
    content: @Composable DialogWindowScope.() -> Unit,
) {
    // Unlike IxlavikWindow, this creates no shortcuts manager or fit opener, and Escape closes the
    // dialog as well.
    DialogWindow(
        onCloseRequest,
        state, visible, title,
        icon,
        undecorated,
        transparent, resizable, enabled, focusable,
        onPreviewKeyEvent = {
            when {
                onPreviewKeyEvent(it) -> true
                // As in IxlavikWindow, close runs on key down only, but the matching key-up is
                // consumed too.
                KeyShortcut.closeUi.matches(it) || KeyShortcut.esc.matches(it) -> {
                    if (it.type == KeyEventType.KeyDown) onCloseRequest()
                    true
                }
                else -> false
            }
        },
        onKeyEvent = onKeyEvent,
        content = {
            ProvideWindowCompositionLocals {
                // Runs with the scaled density and drag-to-reorder view configuration, like
                // ordinary windows.
                content()
            }
            windowBackgroundFlashingOnCloseWorkaround()
        },
    )
}
