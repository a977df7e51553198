// Replacement for the maker's Compose widgets library (compose.widgets): a graph of function lines.
package compose.widgets

import androidx.compose.foundation.Canvas
import androidx.compose.material.LocalTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.log10
import kotlin.math.pow

data class LineStyle(val color: Color, val stroke: Stroke)

/**
 * A line style that is the same along the whole line; [style] is resolved with the graph's density.
 */
class FixedLineStyle(val style: Density.() -> LineStyle)

/**
 * A line of [function] over the graph's x range, drawn in [lineStyle]; where the hover line crosses
 * it, a dot of [lineThickness] times 2 dp marks the point.
 */
class GraphLine(
    val name: String,
    val function: (Double) -> Double,
    val lineThickness: Float,
    val lineStyle: FixedLineStyle,
)

/**
 * The look of a [FunctionLineGraph]. Grid lines (with a value label each) are at round values at
 * least [horizontalPadding] apart along the x axis and [verticalPadding] apart along the y axis.
 */
data class GraphProperties(
    val gridStrokeColor: Color,
    val axisStrokeColor: Color,
    val horizontalPadding: Dp,
    val verticalPadding: Dp,
    val horizontalAxisValueFormatter: (Double) -> String,
    val verticalAxisValueFormatter: (Double) -> String,
    val hoverLineProperties: HoverLineProperties,
)

/**
 * The vertical line following the pointer: it and its x value ([valueFormatter]) are drawn in
 * [textColor] on [backgroundColor]; each line's value there is labelled with
 * [hoverLineYValueFormatter] (no labels when null).
 */
data class HoverLineProperties(
    val textColor: Color,
    val backgroundColor: Color,
    val valueFormatter: (Double) -> String,
    val hoverLineYValueFormatter: ((line: GraphLine, x: Double, y: Double) -> String)?,
)

val defaultGraphProperties = GraphProperties(
    gridStrokeColor = Color.Gray.copy(alpha = 0.3f),
    axisStrokeColor = Color.Gray,
    horizontalPadding = 80.dp,
    verticalPadding = 60.dp,
    horizontalAxisValueFormatter = Double::toString,
    verticalAxisValueFormatter = Double::toString,
    hoverLineProperties = HoverLineProperties(
        textColor = Color.Black,
        backgroundColor = Color.White,
        valueFormatter = Double::toString,
        hoverLineYValueFormatter = { _, _, y -> y.toString() },
    ),
)

/**
 * Draws each of [lines] over [xRange] and [yRange], with a grid, axis value labels, and a hover line
 * showing the values under the pointer.
 */
@Composable
fun FunctionLineGraph(
    xRange: ClosedFloatingPointRange<Double>,
    yRange: ClosedFloatingPointRange<Double>,
    properties: GraphProperties,
    lines: List<GraphLine>,
    modifier: Modifier = Modifier,
) {
    val textMeasurer = rememberTextMeasurer()
    val labelStyle = LocalTextStyle.current.copy(fontSize = 12.sp, color = properties.axisStrokeColor)
    var pointerX: Float? by remember { mutableStateOf(null) }
    Canvas(
        modifier.pointerInput(Unit) {
            awaitPointerEventScope {
                while (true) {
                    val event = awaitPointerEvent()
                    pointerX = if (event.type == PointerEventType.Exit) null else event.changes.first().position.x
                }
            }
        }
    ) {
        val xStart = xRange.start
        val xSpan = (xRange.endInclusive - xStart).takeIf { it > 0 } ?: 1.0
        val yStart = yRange.start
        val ySpan = (yRange.endInclusive - yStart).takeIf { it > 0 } ?: 1.0
        val margin = 8.dp.toPx()

        // The plot area leaves room for the y labels on the left and the x labels below
        val labelHeight = textMeasurer.measure("0", labelStyle).size.height
        val yLabelWidth = gridValues(yRange, ((size.height - labelHeight) / properties.verticalPadding.toPx()).toInt())
            .maxOfOrNull { textMeasurer.measure(properties.verticalAxisValueFormatter(it), labelStyle).size.width } ?: 0
        val plot = Rect(yLabelWidth + margin, labelHeight / 2f, size.width - margin * 2, size.height - labelHeight - margin)
        if (plot.width <= 0 || plot.height <= 0) return@Canvas
        fun toX(x: Double) = plot.left + ((x - xStart) / xSpan * plot.width).toFloat()
        fun toY(y: Double) = plot.bottom - ((y - yStart) / ySpan * plot.height).toFloat()

        for (x in gridValues(xRange, (plot.width / properties.horizontalPadding.toPx()).toInt())) {
            drawLine(properties.gridStrokeColor, Offset(toX(x), plot.top), Offset(toX(x), plot.bottom))
            drawLabel(textMeasurer, properties.horizontalAxisValueFormatter(x), labelStyle, Offset(toX(x), plot.bottom + margin / 2), 0.5f, 0f)
        }
        for (y in gridValues(yRange, (plot.height / properties.verticalPadding.toPx()).toInt())) {
            drawLine(properties.gridStrokeColor, Offset(plot.left, toY(y)), Offset(plot.right, toY(y)))
            drawLabel(textMeasurer, properties.verticalAxisValueFormatter(y), labelStyle, Offset(plot.left - margin / 2, toY(y)), 1f, 0.5f)
        }
        drawLine(properties.axisStrokeColor, plot.topLeft, plot.bottomLeft)
        drawLine(properties.axisStrokeColor, plot.bottomLeft, plot.bottomRight)

        clipRect(plot.left, plot.top, plot.right, plot.bottom) {
            for (line in lines) {
                val style = line.lineStyle.style(this)
                val path = Path()
                var penDown = false
                var px = plot.left
                while (px <= plot.right) {
                    val y = line.function(xStart + (px - plot.left) / plot.width * xSpan)
                    if (y.isFinite()) {
                        if (penDown) path.lineTo(px, toY(y)) else path.moveTo(px, toY(y))
                        penDown = true
                    } else penDown = false
                    px += SamplingStep
                }
                drawPath(path, style.color, style = style.stroke)
            }
        }

        val hoverPx = pointerX?.takeIf { it in plot.left..plot.right } ?: return@Canvas
        val hover = properties.hoverLineProperties
        val x = xStart + (hoverPx - plot.left) / plot.width * xSpan
        drawLine(hover.textColor, Offset(hoverPx, plot.top), Offset(hoverPx, plot.bottom))
        drawLabel(textMeasurer, hover.valueFormatter(x), labelStyle.copy(color = hover.textColor), Offset(hoverPx, plot.bottom + margin / 2), 0.5f, 0f, hover.backgroundColor)
        // Labels are placed from the top down, each moved below the one above it where they would overlap
        var labelsBottom = Float.NEGATIVE_INFINITY
        for ((line, y) in lines.map { it to it.function(x) }.sortedByDescending { it.second }) {
            if (!y.isFinite() || toY(y) !in plot.top..plot.bottom) continue
            val color = line.lineStyle.style(this).color
            drawCircle(color, (line.lineThickness * 2).dp.toPx(), Offset(hoverPx, toY(y)))
            val text = hover.hoverLineYValueFormatter?.invoke(line, x, y) ?: continue
            val labelY = maxOf(toY(y), labelsBottom + textMeasurer.measure(text, labelStyle).size.height)
            labelsBottom = labelY
            // Labels go right of the hover line, or left of it in the right half of the plot
            val onLeft = hoverPx > plot.center.x
            drawLabel(textMeasurer, text, labelStyle.copy(color = color), Offset(hoverPx + if (onLeft) -margin else margin, labelY), if (onLeft) 1f else 0f, 1f, hover.backgroundColor)
        }
    }
}

private const val SamplingStep = 2f

/**
 * Round values (multiples of 1, 2 or 5 times a power of ten) in [range], at most about [maxCount].
 */
private fun gridValues(range: ClosedFloatingPointRange<Double>, maxCount: Int): List<Double> {
    val span = range.endInclusive - range.start
    if (span <= 0 || maxCount < 1) return emptyList()
    val roughStep = span / maxCount
    val magnitude = 10.0.pow(floor(log10(roughStep)))
    val step = listOf(1.0, 2.0, 5.0, 10.0).map { it * magnitude }.first { it >= roughStep }
    return generateSequence(ceil(range.start / step) * step) { it + step }
        .takeWhile { it <= range.endInclusive + step * 1e-9 }
        .toList()
}

/**
 * Draws [text] with its point at the fractions ([alignX], [alignY]) of its size at [anchor], on a
 * light tint of [background] if one is given.
 */
private fun DrawScope.drawLabel(
    textMeasurer: TextMeasurer,
    text: String,
    style: TextStyle,
    anchor: Offset,
    alignX: Float,
    alignY: Float,
    background: Color? = null,
) {
    val layout = textMeasurer.measure(text, style)
    val topLeft = anchor - Offset(layout.size.width * alignX, layout.size.height * alignY)
    if (background != null)
        drawRect(background, topLeft, Size(layout.size.width.toFloat(), layout.size.height.toFloat()))
    drawText(layout, topLeft = topLeft)
}
