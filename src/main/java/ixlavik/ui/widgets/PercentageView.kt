/*
 * Draws a bordered, rounded bar filled in proportion to a fraction, with the percentage label
 * centered over it. The fraction may first be animated, and the same value drives both the filled
 * width and the label, so they move together during an animation.
 */
package ixlavik.ui.widgets

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import eve.data.fractionAsPercentage

import ixlavik.ui.IxlavikTheme
import ixlavik.utils.darker

@Composable
fun PercentageView(
        value: Float,
        decimals: Int,
        animate: Boolean = true,
        filledColor: Color,
        unfilledColor: Color = filledColor.darker(0.3f),
        modifier: Modifier = Modifier,
) {
    // NaN and infinite values are rejected up front because neither yields a usable bar width.
    if (value.isNaN() or value.isInfinite()) throw IllegalArgumentException("Illegal value: $value")
    // When animating, each new value is tweened from the previous one across recompositions.
    val fraction = if (animate) animateFloatAsState(value, tween()).value else value
    Box(modifier = modifier
        .border(Dp.Hairline, Color.Black, RoundedCornerShape(2.dp))
        .clip(RoundedCornerShape(2.dp))
    ) {
        Canvas(modifier = Modifier.matchParentSize()) {
            // Fractions above 1 fill the whole bar. For example, 1.5 on a 200px-wide bar gives
            // 300, which is clamped to 200.
            val filledWidth = (size.width * fraction).coerceAtMost(size.width)
            // The unfilled color covers the whole area first, so the filled rectangle drawn next
            // lies on top of it.
            drawRect(unfilledColor)
            drawRect(filledColor, Offset.Zero, Size(filledWidth, size.height))
        }
        // The label is capped, so a fraction of 12.0 shows ">999%" rather than its full formatted
        // value.
        Text(
                text = IxlavikTheme.textStyles.withShadow(
                    if (fraction > 9.99) ">999%" else fraction.toDouble().fractionAsPercentage(decimals)
                ),
                modifier = Modifier.padding(4.dp).fillMaxWidth().align(Alignment.Center),
                textAlign = TextAlign.Center,
                overflow = TextOverflow.Visible,
                maxLines = 1,
                style = IxlavikTheme.textStyles.percentageView
        )
    }
}
