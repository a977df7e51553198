// Replacement for the maker's Compose input library (compose.input): mouse press handling.
package compose.input

import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isPrimaryPressed
import androidx.compose.ui.input.pointer.pointerInput

/**
 * Runs [onPress] when the primary mouse button is pressed on this element. The event is not
 * consumed.
 */
fun Modifier.onMousePress(onPress: () -> Unit) = pointerInput(onPress) {
    awaitPointerEventScope {
        while (true) {
            val event = awaitPointerEvent()
            if (event.type == PointerEventType.Press && event.buttons.isPrimaryPressed) onPress()
        }
    }
}
