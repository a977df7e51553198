/*
 * Draws a horizontal slider that shows how far a value has moved from a base value. It draws a
 * ruler with end ticks, an optional extra tick, a colored bar from base to current value and a
 * draggable thumb. Values run left to right when highIsGood is true and right to left otherwise:
 * the ruler and bar use valueToDp for this, while the thumb gets negated values and a negated
 * range so its own left-to-right math still holds. The track width is captured in onPlaced into
 * shared state that every pixel/value conversion reads. Taps and drags report through
 * onValueChange, and drags snap to nearby ticks unless Alt is held.
 */
package ixlavik.ui.widgets

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.LocalContentColor
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.input.pointer.isAltPressed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onPlaced
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.min
import kotlin.math.abs
import kotlin.math.roundToInt
import ixlavik.ui.IxlavikTheme

/**
 * The caller owns the value: the slider never stores it, it only calls onValueChange and redraws
 * from what is passed back. baseValue may lie outside valueRange, which hides its tick and starts
 * the bar at the nearer range end.
 */
@Composable
fun AttributeMutationSlider(
    baseValue: Double,
    highIsGood: Boolean,
    value: Double,
    onValueChange: (Double) -> Unit,
    modifier: Modifier,
    valueRange: ClosedRange<Double>,
    extraTickValue: Double? = null,
) {
    // Measured width in pixels, passed by reference to the conversion helpers; it stays zero until
    // the first placement.
    val size = remember { mutableStateOf(IntSize.Zero) }
    val isDragging = remember { mutableStateOf(false) }
    // While dragging, the thumb follows the raw value with no lag. Leaving the else branch drops
    // the animation state, so after a drag the animation restarts at the current value instead of
    // sliding from a stale one.
    val animatedValue = if (isDragging.value) {
        value
    }
    else {
        // Keying on the range discards the animation when the range changes, so the thumb jumps
        // instead of animating from a position computed in the old range.
        key(valueRange) {
            animateFloatAsState(value.toFloat()).value.toDouble()
        }
    }

    val density = LocalDensity.current

    // A tick position is null when its value is outside the range, which hides that tick.
    val baseValueDp = baseValue.takeIf { it in valueRange }
        ?.let { valueToDp(it, highIsGood, valueRange, density, size) }
    val extraTickValueDp = extraTickValue?.takeIf { it in valueRange }
        ?.let { valueToDp(it, highIsGood, valueRange, density, size) }

    Box(
        modifier = modifier
            .onPlaced {
                size.value = it.size
            }
            .pointerInput(valueRange, value, onValueChange) {
                // onPress fires on touch-down, so a press changes the value at once; the result is
                // not coerced into the range. The keys restart the detector so it compares against
                // the current value and callback.
                detectTapGestures(
                    onPress = { offset ->
                        val newValue = pixelToValue(offset.x, valueRange, highIsGood, size)
                        if (newValue != value) {
                            onValueChange(newValue)
                        }
                    }
                )
            }
    ) {
        // Nothing is drawn until the width is known; with zero width the thumb travel would be
        // negative and pixelToValue would divide by zero.
        if (size.value != IntSize.Zero) {
            val rulerColor = LocalContentColor.current.copy(alpha = 0.3f)
                .compositeOver(IxlavikTheme.colors.base().background)
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(RulerThickness)
                    .align(Alignment.Center)
                    .background(rulerColor)
            )
            // This and the next Box draw short upright ticks at both ends of the ruler.
            Box(
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .height(RulerEdgeHeight)
                    .width(RulerThickness)
                    .background(rulerColor)
            )
            Box(
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .height(RulerEdgeHeight)
                    .width(RulerThickness)
                    .background(rulerColor)
            )
            // Offset from the left edge; the reversed axis is already applied in extraTickValueDp.
            extraTickValueDp?.let {
                Box(
                    modifier = Modifier
                        .align(Alignment.CenterStart)
                        .offset(x = it)
                        .height(RulerEdgeHeight)
                        .width(RulerThickness)
                        .background(rulerColor)
                )
            }
            val sizeDp = with(density) { DpSize(size.value.width.toDp(), size.value.height.toDp()) }
            val coercedBaseValue = baseValue.coerceIn(valueRange)
            val coercedBaseValueDp = valueToDp(coercedBaseValue, highIsGood, valueRange, density, size)
            val animatedValueDp = valueToDp(animatedValue, highIsGood, valueRange, density, size)

            // Starts at the smaller of the two positions, with width equal to their distance, so
            // it works in either direction. The color compares against the unclamped baseValue:
            // with base 10 and value 12 it is the good color when highIsGood and the bad one
            // otherwise.
            Box(
                modifier = Modifier
                    .height(ColorBarThicknessDp)
                    .offset(
                        x = min(coercedBaseValueDp, animatedValueDp),
                        y = (sizeDp.height - ColorBarThicknessDp) / 2
                    )
                    .width(scaleToDp(abs(animatedValue - coercedBaseValue), density, valueRange, size))
                    .background(
                        if ((animatedValue > baseValue) == highIsGood) {
                            IxlavikTheme.colors.mutationColorGood
                        }
                        else {
                            IxlavikTheme.colors.mutationColorBad
                        }
                    )
            )

            val windowInfo = LocalWindowInfo.current
            // Snap targets are baseValue and extraTickValue when set, rebuilt when either tick's
            // drawn position changes; unlike the drawn ticks they are not filtered by range.
            val tickValues = remember(baseValueDp, extraTickValueDp) {
                listOfNotNull(baseValue, extraTickValue)
            }

            // When highIsGood is false, value and range are negated, e.g. 0..100 becomes -100..-0,
            // so larger values sit further left; the callback negates back.
            SliderThumb(
                trackWidth = size.value.width,
                value = if (highIsGood) animatedValue else -animatedValue,
                onValueChange = remember(highIsGood, tickValues, windowInfo, onValueChange, density, valueRange) {
                    { sliderValue ->
                        val newValue = if (highIsGood) sliderValue else -sliderValue
                        val nearestTick = tickValues.minByOrNull { abs(it - newValue) }
                        // Snapping uses the on-screen gap after rounding to whole pixels. With
                        // width 400 px, range 0..100 and density 1, a drag to 50.8 is 3 px from
                        // tick 50, under 4dp, so 50 is reported.
                        val adjustedValue =
                            if (windowInfo.keyboardModifiers.isAltPressed) {
                                newValue
                            }
                            else if (nearestTick == null) {
                                newValue
                            }
                            else if (scaleToDp(abs(newValue - nearestTick), density, valueRange, size) < TickAttractionDistance) {
                                nearestTick
                            }
                            else {
                                newValue
                            }
                        onValueChange(adjustedValue)
                    }
                },
                isDraggingState = isDragging,
                valueRange = if (highIsGood) {
                    valueRange
                }
                else {
                    -valueRange.endInclusive..-valueRange.start
                },
            )
        }
    }
}

/**
 * Maps the value linearly from range start at the left to end at the right over the track width
 * minus the thumb width, keeping the thumb inside the track.
 */
@Composable
private fun BoxScope.SliderThumb(
    trackWidth: Int,
    value: Double,
    onValueChange: (Double) -> Unit,
    isDraggingState: MutableState<Boolean>,
    valueRange: ClosedRange<Double>,
) {
    val density = LocalDensity.current
    val thumbRangeSize = trackWidth.toDouble() - with(density) { ThumbWidth.toPx() }
    val valueRangeSize = valueRange.getSize()
    // With a 206 px track and a 6 px thumb at density 1 there are 200 px of travel; in range
    // 0..100, value 25 puts the thumb's left edge at 50 px.
    val thumbOffset = (value - valueRange.start) * (thumbRangeSize / valueRangeSize)
    // Pointer position in thumb-offset pixels, accumulated over a drag and never clamped, so after
    // overshooting an end the pointer must come back before the value moves again.
    val rawOffsetDuringDrag = remember { mutableDoubleStateOf(0.0) }

    // Rebuilt whenever value changes so the comparison uses the latest value; unchanged results
    // are not reported.
    val draggableState = rememberDraggableState(
        remember(value, onValueChange, valueRange, valueRangeSize, thumbRangeSize) {
            { delta: Float ->
                rawOffsetDuringDrag.doubleValue += delta
                val newValue = rawOffsetToValue(rawOffsetDuringDrag.doubleValue, valueRange, valueRangeSize, thumbRangeSize)
                if (newValue != value) {
                    onValueChange(newValue)
                }
            }
        }
    )

    // The touch target is wider than the visible thumb by ThumbExtraDraggableArea on each side.
    val draggableWidth = ThumbWidth + ThumbExtraDraggableArea * 2

    // Shifted left by the extra area so that, after the inner padding, the visible thumb's left
    // edge lands on thumbOffset. On drag start the thumb moves by the press's distance from the
    // target's center: a press 4 px right of center moves it 4 px. That value is reported at once,
    // even if unchanged.
    Box(
        modifier = Modifier
            .size(draggableWidth, ThumbHeight)
            .align(Alignment.CenterStart)
            .offset(x = with(density) { (thumbOffset - ThumbExtraDraggableArea.toPx()).roundToInt().toDp() })
            .draggable(
                state = draggableState,
                orientation = Orientation.Horizontal,
                startDragImmediately = true,
                onDragStarted = { startedPosition ->
                    isDraggingState.value = true
                    rawOffsetDuringDrag.doubleValue =
                        thumbOffset + startedPosition.x - with(density) { draggableWidth.toPx() } / 2
                    onValueChange(rawOffsetToValue(rawOffsetDuringDrag.doubleValue, valueRange, valueRangeSize, thumbRangeSize))
                },
                onDragStopped = {
                    isDraggingState.value = false
                }
            )
            .padding(horizontal = ThumbExtraDraggableArea) // this moves the thumb to the middle
            .background(MaterialTheme.colors.primary, MaterialTheme.shapes.small)
    )
}

/**
 * Span of the range; the conversion helpers divide by it.
 */
internal fun ClosedRange<Double>.getSize(): Double {
    return endInclusive - start
}

/**
 * Scales a distance in value units over the full track width, rounded to whole pixels: width 400
 * px and range 0..100 turn 25 units into 100 px.
 */
private fun scaleToDp(
    value: Double,
    density: Density,
    valueRange: ClosedRange<Double>,
    sizeState: MutableState<IntSize>,
): Dp {
    return with(density) {
        (value * (sizeState.value.width / valueRange.getSize())).roundToInt().toDp()
    }
}

/**
 * Measures from the range start when high is good and from the end otherwise: range 0..100, value
 * 30 and width 400 px give 120 px or 280 px.
 */
private fun valueToDp(
    value: Double,
    highIsGood: Boolean,
    valueRange: ClosedRange<Double>,
    density: Density,
    sizeState: MutableState<IntSize>,
): Dp {
    return scaleToDp(
        value = if (highIsGood) value - valueRange.start else valueRange.endInclusive - value,
        density = density,
        valueRange = valueRange,
        sizeState = sizeState,
    )
}

// Converts a horizontal pixel position on the track into a value in the range
internal fun pixelToValue(
    pixel: Float,
    valueRange: ClosedRange<Double>,
    highIsGood: Boolean,
    sizeState: MutableState<IntSize>,
): Double {
    // Inverse of valueToDp: with width 400 px and range 0..100, pixel 100 gives 25 when highIsGood
    // and 75 otherwise.
    val coef = valueRange.getSize() / sizeState.value.width
    return if (highIsGood) {
        valueRange.start + pixel * coef
    }
    else {
        valueRange.endInclusive - pixel * coef
    }
}

private val RulerThickness = 2.dp

private val RulerEdgeHeight = 8.dp

private val ColorBarThicknessDp = 4.dp

/**
 * Largest on-screen gap at which a dragged value snaps to a tick.
 */
private val TickAttractionDistance = 4.dp

val ThumbWidth = 6.dp

val ThumbHeight = 20.dp

val ThumbExtraDraggableArea = 8.dp

/**
 * Inverse of the thumbOffset mapping, using thumb travel rather than track width, clamped into the
 * range: with 200 px of travel and range 0..100, raw 250 gives 125, clamped to 100.
 */
private fun rawOffsetToValue(
    rawOffset: Double,
    valueRange: ClosedRange<Double>,
    valueRangeSize: Double,
    thumbRangeSize: Double,
): Double {
    return (valueRange.start + rawOffset * (valueRangeSize / thumbRangeSize))
        .coerceIn(valueRange)
}
