// Replacement for the maker's Compose utilities library (compose.utils): window locals and window states.
package compose.utils

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.WindowInfo
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.isSpecified
import androidx.compose.ui.unit.toSize
import androidx.compose.ui.window.WindowPosition
import java.awt.Window
import androidx.compose.ui.window.WindowState as ComposeWindowState

/**
 * The AWT window the composition is shown in, as provided by the window's content (null when none is).
 */
val LocalWindow = staticCompositionLocalOf<Window?> { null }

val LocalWindowState = staticCompositionLocalOf<ComposeWindowState> { error("No WindowState provided") }

/**
 * A state for a window at [position] with the size of the container described by [windowInfo].
 */
@OptIn(ExperimentalComposeUiApi::class)
fun WindowState(windowInfo: WindowInfo, position: WindowPosition, density: Density) = ComposeWindowState(
    position = position,
    size = with(density) { windowInfo.containerSize.toSize().toDpSize() },
)

/**
 * A window state of [size], centered over the window of [referenceWindowState] (or the screen, when
 * that window's position is not known).
 */
@Composable
fun rememberCenteredWindowState(referenceWindowState: ComposeWindowState, size: DpSize) = remember {
    val position = referenceWindowState.position
    val referenceSize = referenceWindowState.size
    ComposeWindowState(
        position = if (position is WindowPosition.Absolute && referenceSize.isSpecified)
            WindowPosition(
                position.x + (referenceSize.width - size.width) / 2,
                position.y + (referenceSize.height - size.height) / 2,
            )
        else
            WindowPosition(Alignment.Center),
        size = size,
    )
}
