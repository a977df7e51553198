// Replacement for the maker's Compose utilities library (compose.utils): window-wide key shortcuts.
package compose.utils

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type
import compose.input.KeyShortcut

val LocalKeyShortcutsManager = staticCompositionLocalOf<KeyShortcutsManager> { error("No KeyShortcutsManager provided") }

/**
 * Holds the shortcuts registered by the composables of one window; the window passes its key events
 * to [onKeyEvent].
 */
class KeyShortcutsManager {

    private class Registration(val keyShortcut: KeyShortcut, val onKeyShortcut: () -> Unit)

    private val registrations = mutableListOf<Registration>()

    /**
     * Registers the shortcut while the calling composable is in the composition.
     */
    @Composable
    fun register(keyShortcut: KeyShortcut, onKeyShortcut: () -> Unit) {
        val currentAction by rememberUpdatedState(onKeyShortcut)
        DisposableEffect(keyShortcut) {
            val registration = Registration(keyShortcut) { currentAction() }
            registrations += registration
            onDispose { registrations -= registration }
        }
    }

    /**
     * Runs the most recently registered shortcut matching a key-down event; returns whether one ran.
     */
    fun onKeyEvent(event: KeyEvent): Boolean {
        if (event.type != KeyEventType.KeyDown) return false
        val registration = registrations.lastOrNull { it.keyShortcut.matches(event) } ?: return false
        registration.onKeyShortcut()
        return true
    }
}
