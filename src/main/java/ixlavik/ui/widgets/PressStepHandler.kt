/*
 * Turns a press on a horizontal track into one clamped step of the value, with its direction set
 * by where the press lands.
 */
package ixlavik.ui.widgets

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntSize
import kotlin.math.sign

// Steps the value by a twentieth of the range towards the pressed position
internal class PressStepHandler(
    private val valueRange: ClosedRange<Double>,
    private val value: Double,
    private val onValueChange: (Double) -> Unit,
    private val highIsGood: Boolean,
    private val size: MutableState<IntSize>
) {
    suspend operator fun invoke(pressGestureScope: PressGestureScope, offset: Offset) {
        val pressX = offset.x
        val pressedValue = pixelToValue(pressX, valueRange, highIsGood, size)
        val deltaValue = valueRange.getSize() / 20
        // With range 0..100 the step is 5; from 30, a press mapping above 30 gives 35, below gives
        // 25, and exactly 30 gives sign 0 and no change.
        val newValue = value + deltaValue * (pressedValue - value).sign
        onValueChange(newValue.coerceIn(valueRange))
    }
}
