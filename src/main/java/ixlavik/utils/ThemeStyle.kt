/*
 * Publishes the OS light or dark theme to Compose UI. ProvideSystemTheme starts from skiko's
 * current theme, re-reads it every second, and provides it through LocalSystemTheme so that
 * isSystemThemeDark works anywhere inside its content. Reading the local outside a provider
 * throws.
 */
package ixlavik.utils

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.SystemTheme
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.jetbrains.skiko.currentSystemTheme

/**
 * Being a static local, a theme change recomposes the whole provided subtree rather than only the
 * readers.
 */
val LocalSystemTheme = staticCompositionLocalOf<SystemTheme> { error("System theme not provided") }

@Composable
@ReadOnlyComposable
fun isSystemThemeDark() = LocalSystemTheme.current == SystemTheme.Dark

@Composable
fun ProvideSystemTheme(content: @Composable () -> Unit) {
    val systemTheme by produceState(currentSystemTheme.asComposeSystemTheme()) {
        // Poll the system theme once a second, off the main thread
        launch(Dispatchers.IO) {
            while (true) {
                delay(1000)
                // Writing an equal value does not trigger recomposition, so polls that find no
                // change cost nothing in the UI.
                value = currentSystemTheme.asComposeSystemTheme()
            }
        }
    }

    CompositionLocalProvider(LocalSystemTheme provides systemTheme) { content() }
}

private fun org.jetbrains.skiko.SystemTheme.asComposeSystemTheme() = when (this) {
    org.jetbrains.skiko.SystemTheme.DARK -> SystemTheme.Dark
    org.jetbrains.skiko.SystemTheme.LIGHT -> SystemTheme.Light
    org.jetbrains.skiko.SystemTheme.UNKNOWN -> SystemTheme.Unknown
}
