package ixlavik.ui.widgets

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material.Icon
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material.icons.outlined.KeyboardArrowUp
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import ixlavik.ui.IxlavikTheme

/**
 * Supplies the text field of a [Spinner].
 */
interface SpinnerTextFieldProvider {
    @Composable
    fun TextField(value: String, onValueChange: (String) -> Unit, modifier: Modifier)
}

/**
 * Steps a value held as text by [step] within [range]; [stringToFieldValue] reads the value from
 * the text and [fieldValueToString] writes it back.
 */
class DiscreteRangeSpinnerModel<T : Comparable<T>>(
    private val range: ClosedRange<T>,
    private val step: T,
    private val increment: (T, T) -> T,
    private val decrement: (T, T) -> T,
    private val stringToFieldValue: String.() -> T?,
    private val fieldValueToString: (T) -> String,
) {
    /**
     * The text of the value a step above the one of [text]; null when [text] holds no value.
     */
    fun next(text: String) = stepped(text, increment)

    /**
     * The text a step below the one of [text]; null when [text] holds no value.
     */
    fun previous(text: String) = stepped(text, decrement)

    /**
     * The stepped value is clamped to [range]. For example, with range 0..10 and step 3, `next` of
     * "9" gives "10". Text that parses to null yields null, so the caller leaves the text
     * unchanged.
     */
    private fun stepped(text: String, operation: (T, T) -> T) =
        text.stringToFieldValue()?.let { fieldValueToString(operation(it, step).coerceIn(range)) }
}

/**
 * A text field with arrows (and the Up and Down keys) that step its value as [model] says.
 */
@Composable
fun Spinner(
    text: String,
    onTextChange: (String) -> Unit,
    textFieldProvider: SpinnerTextFieldProvider,
    model: DiscreteRangeSpinnerModel<*>,
    modifier: Modifier = Modifier,
) {
    // A null result (text with no value) leaves the text as it is.
    fun step(up: Boolean) {
        (if (up) model.next(text) else model.previous(text))?.let(onTextChange)
    }

    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        // A preview handler sees Up and Down before the text field does, so these keys step the
        // value instead of moving the cursor.
        textFieldProvider.TextField(
            text,
            onTextChange,
            Modifier.onPreviewKeyEvent { event ->
                val up = when {
                    // Only key-down steps the value; the matching key-up is passed on untouched.
                    event.type != KeyEventType.KeyDown -> return@onPreviewKeyEvent false
                    event.key == Key.DirectionUp -> true
                    event.key == Key.DirectionDown -> false
                    else -> return@onPreviewKeyEvent false
                }
                step(up)
                // The arrow key is consumed so the text field does not also handle it.
                true
            },
        )
        Column {
            // The arrows step the value through the same path as the keys, with the same clamping
            // and the same handling of unparsable text.
            Icon(IxlavikTheme.iconStyle.KeyboardArrowUp, "Increase", Modifier.clickable { step(true) })
            Icon(IxlavikTheme.iconStyle.KeyboardArrowDown, "Decrease", Modifier.clickable { step(false) })
        }
    }
}
