// Replacement for the maker's Compose input library (compose.input): key shortcuts and their modifiers.
package compose.input

import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.nativeKeyCode
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import org.jetbrains.skiko.hostOs

/**
 * Which of Ctrl, Alt, Shift and Meta must be held; a matcher matches only that exact combination.
 * Built by chaining, e.g. `KeyboardModifierMatcher().shift().cmd()`.
 */
class KeyboardModifierMatcher private constructor(private val mask: Int) {

    constructor() : this(0)

    fun shift() = KeyboardModifierMatcher(mask or SHIFT)

    fun alt() = KeyboardModifierMatcher(mask or ALT)

    /**
     * The platform's command modifier: Meta on macOS, Ctrl elsewhere.
     */
    fun cmd() = KeyboardModifierMatcher(mask or if (hostOs.isMacOS) META else CTRL)

    fun matches(event: KeyEvent): Boolean {
        val pressed = (if (event.isCtrlPressed) CTRL else 0) or (if (event.isAltPressed) ALT else 0) or
            (if (event.isShiftPressed) SHIFT else 0) or (if (event.isMetaPressed) META else 0)
        return pressed == mask
    }

    /**
     * E.g. "Ctrl+Shift+" elsewhere, "⇧⌘" on macOS.
     */
    fun displayString(): String {
        val names = if (hostOs.isMacOS) listOf("⌃", "⌥", "⇧", "⌘") else listOf("Ctrl+", "Alt+", "Shift+", "Meta+")
        return (0..3)
            .filter { mask and (1 shl it) != 0 }
            .joinToString("") { names[it] }
    }

    private companion object {
        const val CTRL = 1
        const val ALT = 2
        const val SHIFT = 4
        const val META = 8
    }
}

/**
 * A key (any one of [keys]) pressed together with exactly the modifiers of [modifierMatcher].
 */
class KeyShortcut(
    val keys: Collection<Key>,
    val modifierMatcher: KeyboardModifierMatcher = KeyboardModifierMatcher(),
) {
    constructor(key: Key, modifierMatcher: KeyboardModifierMatcher = KeyboardModifierMatcher()) :
        this(listOf(key), modifierMatcher)

    /**
     * Whether the event is of this shortcut; the event type (down or up) is not checked.
     */
    fun matches(event: KeyEvent) = event.key in keys && modifierMatcher.matches(event)

    fun displayString() = modifierMatcher.displayString() + keyName(keys.first())

    override fun toString() = displayString()

    companion object {
        val closeUi = KeyShortcut(Key.W, KeyboardModifierMatcher().cmd())
        val esc = KeyShortcut(Key.Escape)
        val copyToClipboard = KeyShortcut(Key.C, KeyboardModifierMatcher().cmd())

        /**
         * Either the main or the numpad Enter key.
         */
        fun anyEnter(modifierMatcher: KeyboardModifierMatcher = KeyboardModifierMatcher()) =
            KeyShortcut(listOf(Key.Enter, Key.NumPadEnter), modifierMatcher)

        private fun keyName(key: Key) = when (key) {
            Key.Enter, Key.NumPadEnter -> "Enter"
            Key.Escape -> "Esc"
            Key.Delete -> "Del"
            Key.Backspace -> "⌫"
            Key.DirectionUp -> "↑"
            Key.DirectionDown -> "↓"
            Key.DirectionLeft -> "←"
            Key.DirectionRight -> "→"
            Key.Spacebar -> "Space"
            Key.Plus, Key.NumPadAdd -> "+"
            Key.Minus, Key.NumPadSubtract -> "-"
            else -> java.awt.event.KeyEvent.getKeyText(key.nativeKeyCode)
        }
    }
}

/**
 * Runs [action] when a key-down event of [trigger] reaches this element (before its children when
 * [onPreview]); the event is then consumed. Nothing is handled while [allEnabled] is false.
 */
fun Modifier.onKeyShortcut(
    trigger: KeyShortcut,
    allEnabled: Boolean = true,
    onPreview: Boolean = false,
    action: () -> Unit,
): Modifier {
    val handler = { event: KeyEvent ->
        if (allEnabled && event.type == KeyEventType.KeyDown && trigger.matches(event)) {
            action()
            true
        } else false
    }
    return if (onPreview) onPreviewKeyEvent(handler) else onKeyEvent(handler)
}

fun Modifier.onKeyShortcut(key: Key, action: () -> Unit) = onKeyShortcut(KeyShortcut(key), action = action)
