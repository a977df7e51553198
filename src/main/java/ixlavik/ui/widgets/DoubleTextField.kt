package ixlavik.ui.widgets

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.VisualTransformation
import eve.data.toDecimalWithPrecisionAtMost

/**
 * A text field for a number: [onValueChange] gets the number in the text, or null (and the field
 * shows an error) when the text holds no number that [valueCheck] accepts.
 */
@Composable
fun DoubleTextField(
    value: Double?,
    onValueChange: (Double?) -> Unit,
    formatter: (Double) -> String,
    valueCheck: (Double) -> Boolean = { true },
    modifier: Modifier = Modifier,
    label: @Composable (() -> Unit)? = null,
    visualTransformation: VisualTransformation = VisualTransformation.None,
) {
    fun String.toValue() = toDoubleOrNull()?.takeIf(valueCheck)

    var text by remember { mutableStateOf(value?.let(formatter) ?: "") }
    // A value set from outside replaces the text
    if ((value != null) && (value != text.toValue())) {
        text = formatter(value)
    }
    val interactionSource = remember { MutableInteractionSource() }
    DoubleTextFieldProvider(
        modifier, true, false, LocalTextStyle.current, label, null, null, null, visualTransformation,
        KeyboardOptions.Default, KeyboardActions.Default, interactionSource, TextFieldDefaults.TextFieldShape,
        TextFieldDefaults.textFieldColors(),
    ).textField(
        text = text,
        onTextChange = {
            text = it
            onValueChange(it.toValue())
        },
        isError = text.toValue() == null,
    )
}

/**
 * Formats a number with at most [precision] decimals.
 */
fun maxPrecisionFormatter(precision: Int): (Double) -> String = { it.toDecimalWithPrecisionAtMost(precision) }
