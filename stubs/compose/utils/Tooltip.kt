// Replacement for the maker's Compose utilities library (compose.utils): tooltips shown on hover.
package compose.utils

import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.round
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupPositionProvider
import kotlinx.coroutines.delay

/**
 * Where a tooltip is shown relative to the element it belongs to.
 */
sealed class EasyTooltipPlacement {

    /**
     * The tooltip's top-left position in the window, for an element with [bounds] in the window.
     */
    internal abstract fun Density.position(bounds: Rect, tooltipSize: IntSize, layoutDirection: LayoutDirection): IntOffset

    /**
     * The tooltip's [alignment] point is put on the element's [anchor] point, then moved by [offset].
     */
    class Element(
        val anchor: Alignment,
        val alignment: Alignment,
        val offset: DpOffset = DpOffset.Zero,
    ) : EasyTooltipPlacement() {
        override fun Density.position(bounds: Rect, tooltipSize: IntSize, layoutDirection: LayoutDirection) =
            bounds.topLeft.round() +
                anchor.align(IntSize.Zero, IntSize(bounds.width.toInt(), bounds.height.toInt()), layoutDirection) -
                alignment.align(IntSize.Zero, tooltipSize, layoutDirection) +
                IntOffset(offset.x.roundToPx(), offset.y.roundToPx())
    }

    companion object {
        /**
         * Below the element, centered, [margin] away.
         */
        fun ElementBottomCenter(margin: DpOffset = DpOffset.Zero) = Element(Alignment.BottomCenter, Alignment.TopCenter, margin)

        /**
         * Left of the element, vertically centered.
         */
        val ElementCenterStart = Element(Alignment.CenterStart, Alignment.CenterEnd)

        /**
         * Above the element, centered.
         */
        val elementTopCenter = Element(Alignment.TopCenter, Alignment.BottomCenter)
    }
}

object TooltipDefaults {
    val placement: EasyTooltipPlacement = EasyTooltipPlacement.ElementBottomCenter(DpOffset(0.dp, 4.dp))
}

fun Modifier.tooltip(
    text: String?,
    placement: EasyTooltipPlacement = TooltipDefaults.placement,
    delayMillis: Int = 500,
    modifier: Modifier = Modifier,
) = tooltip(text?.let(::AnnotatedString), placement, delayMillis, modifier)

fun Modifier.tooltip(
    text: AnnotatedString?,
    placement: EasyTooltipPlacement = TooltipDefaults.placement,
    delayMillis: Int = 500,
    modifier: Modifier = Modifier,
) = tooltip(placement, delayMillis, modifier, text?.let { { Text(it) } })

/**
 * Shows [content] in a popup, placed by [placement], once the pointer has rested on the element for
 * [delayMillis]; hides it when the pointer leaves. A null [content] shows no tooltip. [modifier]
 * applies to the tooltip's surface.
 */
fun Modifier.tooltip(
    placement: EasyTooltipPlacement = TooltipDefaults.placement,
    delayMillis: Int = 500,
    modifier: Modifier = Modifier,
    content: (@Composable () -> Unit)?,
): Modifier = if (content == null) this else composed {
    val interactionSource = remember { MutableInteractionSource() }
    val hovered by interactionSource.collectIsHoveredAsState()
    var bounds by remember { mutableStateOf(Rect.Zero) }
    var shown by remember { mutableStateOf(false) }
    LaunchedEffect(hovered) {
        if (hovered) delay(delayMillis.toLong())
        shown = hovered
    }
    if (shown) {
        val density = LocalDensity.current
        val positionProvider = object : PopupPositionProvider {
            override fun calculatePosition(
                anchorBounds: IntRect,
                windowSize: IntSize,
                layoutDirection: LayoutDirection,
                popupContentSize: IntSize,
            ): IntOffset {
                val position = with(placement) { density.position(bounds, popupContentSize, layoutDirection) }
                // Where there is no room above or below the element, the tooltip goes on its other side
                val y = when {
                    position.y < 0 -> bounds.bottom.toInt()
                    position.y + popupContentSize.height > windowSize.height -> bounds.top.toInt() - popupContentSize.height
                    else -> position.y
                }
                return IntOffset(
                    position.x.coerceIn(0, (windowSize.width - popupContentSize.width).coerceAtLeast(0)),
                    y.coerceIn(0, (windowSize.height - popupContentSize.height).coerceAtLeast(0)),
                )
            }
        }
        Popup(popupPositionProvider = positionProvider) {
            // Hovering the tooltip keeps it shown, so one that covers the element doesn't flicker
            Surface(modifier.hoverable(interactionSource), shape = RoundedCornerShape(4.dp), elevation = 4.dp) {
                Box(Modifier.padding(horizontal = 8.dp, vertical = 4.dp)) {
                    content()
                }
            }
        }
    }
    onGloballyPositioned { bounds = it.boundsInWindow() }.hoverable(interactionSource)
}
