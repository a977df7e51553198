/*
 * Wraps constructor-supplied text-field settings behind the TextFieldProvider interface. The
 * caller passes in the text, the edit callback and the error state at draw time. The provider then
 * forwards these, together with its stored read-only fields, to IxlavikTheme.TextField in a single
 * call.
 */
package ixlavik.ui.widgets

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.VisualTransformation

import compose.widgets.TextFieldProvider

import ixlavik.ui.TextField
import ixlavik.ui.IxlavikTheme

/**
 * Supplies the themed single-line text field used by the integer-valued text field.
 */
internal class IntTextFieldProvider(
    private val modifier: Modifier,
    private val enabled: Boolean,
    private val readOnly: Boolean,
    private val textStyle: TextStyle,
    private val label: (@Composable () -> Unit)?,
    private val placeholder: (@Composable () -> Unit)?,
    private val leadingIcon: (@Composable () -> Unit)?,
    private val trailingIcon: (@Composable () -> Unit)?,
    private val visualTransformation: VisualTransformation,
    private val keyboardOptions: KeyboardOptions,
    private val keyboardActions: KeyboardActions,
    private val interactionSource: MutableInteractionSource,
    private val shape: Shape,
    private val colors: TextFieldColors
) : TextFieldProvider {

    /**
     * The caller supplies the text, the callback and the error flag on each call. The stored
     * fields never change after construction.
     */
    @Composable
    override fun textField(text: String, onTextChange: (String) -> Unit, isError: Boolean) {
        // Order matters here because most arguments are unnamed. Several neighbours share a type:
        // enabled, readOnly and isError are Booleans, and label, placeholder and the icons are
        // optional composable lambdas. Misordering them would compile silently. The named
        // arguments pin singleLine to true.
        IxlavikTheme.TextField(
            text, onTextChange, modifier, enabled, readOnly, textStyle, label, placeholder,
            leadingIcon, trailingIcon, isError, visualTransformation, keyboardOptions, keyboardActions,
            singleLine = true, interactionSource = interactionSource, shape = shape, colors = colors
        )
    }
}
