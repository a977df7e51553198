/*
 * Starts the desktop app and defines its top-level composables. `main` creates the user
 * directories, copies stdout and stderr into a log file, starts loading EVE data in the background
 * and loads skiko and the settings before it opens the Compose application. The composables pick a
 * splash, failure or main screen from `AppState.status`. They give windows a window manager, theme
 * and exception handling through composition locals. Two endless suspend loops refresh SSO tokens
 * daily and poll for release versions.
 */
package ixlavik

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.SnackbarHostState
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.WindowExceptionHandler
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowScope
import androidx.compose.ui.window.WindowState
import androidx.compose.ui.window.application
import compose.utils.KeyShortcutsManager
import compose.utils.LocalKeyShortcutsManager
import compose.utils.LocalWindowState
import eve.data.EveData
import java.awt.Color
import java.io.File
import java.io.FileOutputStream
import java.io.PrintStream
import java.text.SimpleDateFormat
import java.util.Date
import kotlin.system.exitProcess
import kotlin.time.Duration.Companion.days
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlin.time.DurationUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.jetbrains.skiko.Library
import ixlavik.esi.refreshEveSsoTokens
import ixlavik.tournaments.tournamentDescriptorById
import ixlavik.ui.FitOpener
import ixlavik.ui.LocalFitOpener
import ixlavik.ui.LocalSnackbarHost
import ixlavik.ui.RaisedButtonWithText
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.widgets.StandardDialogs
import ixlavik.utils.ProvideAdditionalWindowExceptionHandler
import ixlavik.utils.TeeOutputStream

/**
 * Fills the whole area with the theme's base background and centres its content; the loading and
 * failure screens both use it.
 */
@Composable
private fun SplashScreenLayout(
    content: @Composable BoxScope.() -> Unit
) {
    Box(
        modifier = Modifier.fillMaxSize().background(IxlavikTheme.colors.base().background),
        contentAlignment = Alignment.Center
    ) {
        content()
    }
}

@Composable
private fun AppLoading(message: String) {
    SplashScreenLayout {
        Text(message, style = IxlavikTheme.textStyles.hugeTitle)
    }
}

@Composable
private fun AppLoadingFailed(message: String) {
    SplashScreenLayout {
        Column(
            verticalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.xxxlarge),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                message,
                textAlign = TextAlign.Center,
                style = IxlavikTheme.textStyles.hugeTitle
            )

            // Calls `exitProcess(1)` directly, so this path does not pass through the quit
            // confirmation or `IxlavikContext.close()` in `MainWindow`.
            IxlavikTheme.RaisedButtonWithText(
                "Close",
                modifier = Modifier.align(Alignment.CenterHorizontally),
                onClick = { exitProcess(1) }
            )
        }
    }
}

@Composable
fun MainWindowContent(state: AppState) {
    // `WarmingUp` shows fixed text rather than a message from the status; only `Initialized`
    // composes the real main window content.
    when (val status = state.status) {
        is AppState.Status.Initializing -> AppLoading(status.message)
        is AppState.Status.WarmingUp -> AppLoading("Warming up")
        is AppState.Status.Initialized -> ixlavik.ui.MainWindowContent()
        is AppState.Status.Failed -> AppLoadingFailed(status.message)
    }
}

@ExperimentalComposeUiApi
@Composable
private fun ProvideCompositionExceptionsLogger(
    content: @Composable () -> Unit
) {
    // `remember` keeps one handler across recompositions. Each throwable writes its stack trace to
    // a file named by a timestamp at one-second resolution. Two throwables in the same second get
    // the same name, and `writeText` replaces the earlier content.
    val exceptionHandler = remember {
        WindowExceptionHandler { throwable ->
            val crashlogTimestamp = SimpleDateFormat("yyyy-MM-dd-HH-mm-ss").format(Date())
            val crashlogFile = File(LOGS_DIR, "crashlog_$crashlogTimestamp.txt")
            crashlogFile.writeText(throwable.stackTraceToString())
        }
    }
    ProvideAdditionalWindowExceptionHandler(exceptionHandler, content)
}

/**
 * `configureStdStreams` opens a file under `LOGS_DIR`, and `FileOutputStream` fails if the
 * directory is missing, so the user directories are created first.
 */
fun main() {
    createUserDirs()
    configureStdStreams()

    // Not awaited here: the `Deferred` goes to `mainContent`, so composition can start while the
    // EVE data is still loading.
    val eveDataLoading = GlobalScope.async(Dispatchers.IO) {
        EveData.loadStandard()
    }

    // The skiko native library loads on the IO dispatcher while the settings load on this thread.
    val skikoLoading = GlobalScope.launch(Dispatchers.IO) {
        timeAction("Loading skiko", DurationUnit.MILLISECONDS, 0) {
            Library.load()
        }
    }


    // Settings load synchronously on the calling thread, because window state and the active
    // tournament read IxlavikContext.settings as soon as composition starts.
    IxlavikContext.settings = timeAction("Loading settings", DurationUnit.MILLISECONDS, 0) {
        IxlavikSettings.load()
    }

    // Blocks the main thread until skiko has loaded, so `application` never starts composing
    // before the native library is present.
    runBlocking {
        skikoLoading.join()
    }

    application {
        ProvideCompositionExceptionsLogger {
            mainContent(eveDataLoading, this@application)
        }
    }
}

/**
 * `FileOutputStream` without append mode truncates `log.txt` on every start. `System.out` and
 * `System.err` are each replaced by a `PrintStream` over a `TeeOutputStream` of the original
 * stream and the same log stream, so both streams' output lands in one file.
 */
private fun configureStdStreams() {
    val logFile = File(LOGS_DIR, "log.txt")

    val logFileStream = PrintStream(FileOutputStream(logFile))

    System.setOut(PrintStream(TeeOutputStream(System.out, logFileStream)))
    System.setErr(PrintStream(TeeOutputStream(System.err, logFileStream)))
}

@Composable
fun ApplicationScope.IxlavikWindows(appState: AppState) {
    // Ties the main window state to `settings.mainWindow`; the default position and size are
    // passed as lambdas.
    val mainWindowState = rememberWindowStateAndUpdateSettings(
        IxlavikContext.settings.mainWindow,
        defaultPosition = { WindowPosition.PlatformDefault },
        defaultSize = { IxlavikTheme.sizes.mainWindowDefaultSize }
    )


    val mainWindowCoroutineScope = rememberCoroutineScope()
    // Created once with the main window's state and coroutine scope. It is provided as
    // `LocalIxlavikWindowManager` to everything below, including the theme.
    val ixlavikWindowManager = remember {
        IxlavikWindowManager(mainWindowState, mainWindowCoroutineScope)
    }
    CompositionLocalProvider(LocalIxlavikWindowManager provides ixlavikWindowManager) {
        IxlavikTheme {
            ixlavikWindowsContent(this@IxlavikWindows, appState, mainWindowState, ixlavikWindowManager)
        }
    }
}

@Composable
fun ApplicationScope.MainWindow(appState: AppState, windowState: WindowState) {
    val activeTournamentId = IxlavikContext.settings.activeTournamentId
    // Recomputed only when the active tournament id changes. A null id, or an id missing from
    // `tournamentDescriptorById`, gives "Ixlavik"; a found descriptor gives "Ixlavik  ·  <name>".
    val windowTitle = remember(activeTournamentId) {
        val tournamentDesc = activeTournamentId?.let { tournamentId ->
            tournamentDescriptorById[tournamentId]
        }

        "Ixlavik" + (if (tournamentDesc == null) "" else "  ·  ${tournamentDesc.name}")
    }

    // Assigned by the callback passed to `mainWindowBody`. `onCloseRequest` reads it, so reading
    // it before that callback has run throws `UninitializedPropertyAccessException`.
    lateinit var dialogs: StandardDialogs
    val mainWindowExceptionHandler = remember { MainWindowExceptionHandler() }

    mainWindowExceptionHandler.ProvideMainWindowExceptionHandlerFactory(
        {
            IxlavikWindow(
                state = windowState,
                onCloseRequest = {
                    if (mainWindowExceptionHandler.exceptionThrown) {
                        // After an exception has been recorded, closing exits at once, without the
                        // confirmation dialog or `IxlavikContext.close()`.
                        exitApplication()
                    } else {
                        // `IxlavikContext.close()` runs before `exitApplication()`, and only when
                        // the user confirms.
                        dialogs.showConfirmDialog(
                            message = "Quit Ixlavik?",
                            proceedButtonText = "Quit",
                            onProceed = {
                                IxlavikContext.close()

                                exitApplication()
                            }
                        )
                    }
                },
                title = windowTitle
            ) {
                mainWindowBody({ dialogs = it }, appState)
            }
        }
    )
}

@Composable
fun WindowScope.windowBackgroundFlashingOnCloseWorkaround() {
    val backgroundColor = IxlavikTheme.colors.base().background

    // Keep the AWT window background in sync with the theme, so it doesn't flash when the window closes
    LaunchedEffect(window, backgroundColor) {
        // `toArgb` converts the Compose colour into the int that `java.awt.Color` takes; the
        // effect runs again when the window or theme background changes.
        window.background = Color(backgroundColor.toArgb())
    }
}

@Composable
fun OffscreenApplicationUi(content: @Composable () -> Unit) {
    // Reports that fits can open in the current window, but both open calls return `Unit` and do
    // nothing.
    val fitOpener = object : FitOpener {
        override val canOpenFitsInCurrentWindow: Boolean
            get() = true

        override fun openFitInCurrentWindow(fitHandle: FitHandle) = Unit

        override fun openFitInSecondaryWindow(fitHandle: FitHandle) = Unit
    }
    val coroutineScope = rememberCoroutineScope()
    // Position fixed at 0,0 dp; the window info and density come from the surrounding composition.
    val windowState = compose.utils.WindowState(
        LocalWindowInfo.current,
        WindowPosition(0.dp, 0.dp),
        LocalDensity.current
    )
    val ixlavikWindowManager =
        remember {
            IxlavikWindowManager(windowState, coroutineScope)
        }

    IxlavikTheme {
        val snackbarHostState = remember { SnackbarHostState() }
        val keyShortcutsManager = remember { KeyShortcutsManager() }
        // Supplies the window manager, window state, snackbar host, fit opener and shortcut
        // manager, so content that reads these locals can compose offscreen.
        CompositionLocalProvider(
            LocalIxlavikWindowManager provides ixlavikWindowManager,
            LocalWindowState provides windowState,
            LocalSnackbarHost provides snackbarHostState,
            LocalFitOpener provides fitOpener,
            LocalKeyShortcutsManager provides keyShortcutsManager
        ) {
            OffscreenContent(content)
        }
    }
}

@Composable
fun LaunchOnStartupIoProcesses(appState: AppState) {
    // Keyed on `Unit`, so it starts once per entry into composition. `collectLatest` cancels the
    // handler for the previous status when `appState.status` changes, so each handler call runs
    // only until the next status arrives.
    LaunchedEffect(Unit) {
        val launchOnStartupStatusHandler = launchOnStartupStatusHandler()

        snapshotFlow { appState.status }
            .collectLatest(launchOnStartupStatusHandler)
    }
}

suspend fun periodicallyRefreshEveSsoTokens() {
    // The first pass starts 30 seconds after launch; later passes follow a day apart.
    delay(30.seconds)

    do {
        val skillSets = IxlavikContext.skillSets
        val currentTimeMillis = System.currentTimeMillis()

        // Skips non-character skill sets and tokens refreshed less than a day ago. For example,
        // tokens refreshed 23 hours before a pass are skipped and wait for the next pass a day
        // later; tokens refreshed 25 hours before are refreshed.
        for (skillSet in skillSets.userHandles) {
            if (!isCharacterSkillSet(skillSet)) {
                continue
            } else if (currentTimeMillis < skillSet.ssoTokens.lastRefreshedUtcMillis + 1.days.inWholeMilliseconds) {
                continue
            }

            val characterName = skillSet.ssoTokens.characterName

            println("Refreshing SSO tokens for \"$characterName\"")

            // On failure nothing is stored and `lastRefreshedUtcMillis` is left as it was, so the
            // same skill set qualifies again on the next pass.
            val result = refreshEveSsoTokens(skillSet.ssoTokens).result

            if (result.isSuccess) {
                println("Successfully refreshed SSO tokens for \"$characterName\"")

                skillSets.setEveSsoTokens(skillSet, result.value)
            } else {
                println("Failed to refresh SSO tokens for \"$characterName\": ${result.failure}")
            }
        }

        delay(1.days)
    } while (true)
}

suspend fun checkLatestIxlavikReleases() {
    // The first check runs 10 seconds after launch.
    delay(10.seconds)

    do {
        // The URL comes from the `ixlavik.releasesUrl` system property, with the built-in default
        // when it is unset; here it is only printed.
        println("Fetching latest release versions from ${System.getProperty("ixlavik.releasesUrl", "https://app-updates.example/releases.json")}")

        val result = loadLatestIxlavikReleases()

        if (result.isSuccess) {
            println("Successfully fetched latest release versions")

            IxlavikContext.settings.ixlavikReleases.updateReleaseVersionCodes(result.value)

            // After a success the next check is a day later; continue skips the failure
            // branch.
            delay(1.days)

            continue
        }

        // After a failure the next attempt waits a random whole number of minutes from 10 to 30
        // inclusive, since `IntRange.random` includes both ends.
        System.err.println("Failed to fetch latest release versions: ${result.failure}")

        delay((10..30).random().minutes)
    } while (true)
}
