// Replacement for the maker's Compose utilities library (compose.utils): focus, hover and layout helpers.
package compose.utils

import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.material.DropdownMenuState
import androidx.compose.material.LocalContentColor
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection

/**
 * Makes the element focusable, and focuses it when it (or anything in it) is pressed, so that it
 * receives key events.
 */
fun Modifier.focusWhenClicked() = composed {
    val focusRequester = remember { FocusRequester() }
    pointerInput(focusRequester) {
        awaitPointerEventScope {
            while (true) {
                if (awaitPointerEvent(PointerEventPass.Initial).type == PointerEventType.Press)
                    focusRequester.requestFocus()
            }
        }
    }
        .focusRequester(focusRequester)
        .focusable()
}

/**
 * Requests focus for the element when it first enters the composition.
 */
fun Modifier.requestInitialFocus() = composed {
    val focusRequester = remember { FocusRequester() }
    LaunchedEffect(focusRequester) { focusRequester.requestFocus() }
    focusRequester(focusRequester)
}

/**
 * Tints the element's background while the pointer is over it.
 */
fun Modifier.highlightOnHover() = composed {
    val interactionSource = remember { MutableInteractionSource() }
    val hovered by interactionSource.collectIsHoveredAsState()
    hoverable(interactionSource)
        .background(if (hovered) LocalContentColor.current.copy(alpha = 0.08f) else Color.Transparent)
}

/**
 * Divides the row into equal parts, one per child, and centers each child in its part. Children of no
 * width (such as the anchor a shown tooltip adds beside its element) get no part.
 */
val Arrangement.equalRoomCentered: Arrangement.Horizontal
    get() = EqualRoomCentered

private object EqualRoomCentered : Arrangement.Horizontal {
    override fun Density.arrange(totalSize: Int, sizes: IntArray, layoutDirection: LayoutDirection, outPositions: IntArray) {
        val count = sizes.count { it > 0 }
        if (count == 0) return
        val room = totalSize / count
        var slot = if (layoutDirection == LayoutDirection.Ltr) 0 else count - 1
        for (i in sizes.indices) {
            if (sizes[i] == 0) continue
            outPositions[i] = room * slot + (room - sizes[i]) / 2
            slot += if (layoutDirection == LayoutDirection.Ltr) 1 else -1
        }
    }
}

fun DropdownMenuState.close() {
    status = DropdownMenuState.Status.Closed
}
