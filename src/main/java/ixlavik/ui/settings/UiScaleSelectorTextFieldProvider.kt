/*
 * Implements SpinnerTextFieldProvider for the UI scale factor, taking the current text and change
 * callback from the caller. It adds a fixed width, row baseline alignment, a multiplier suffix and
 * error highlighting driven by shared scale text. Pressing Enter applies that shared text.
 */
package ixlavik.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.width
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.LastBaseline
import androidx.compose.ui.unit.dp
import compose.input.KeyShortcut
import compose.input.onKeyShortcut
import compose.widgets.rememberAppendSuffixTransformation
import ixlavik.ui.OutlinedTextField
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.widgets.SpinnerTextFieldProvider

internal class UiScaleSelectorTextFieldProvider(
    private val scope: RowScope,
    private val scaleFactorText: MutableState<String>
) : SpinnerTextFieldProvider {
    @Composable
    override fun TextField(value: String, onValueChange: (String) -> Unit, modifier: Modifier) {
        // alignBy is only available in RowScope, so the scope passed at construction is entered
        // here.
        with(scope) {
            // Shows the scale factor as a multiplier, e.g. "1.25 x"
            val visualTransformation = rememberAppendSuffixTransformation { "\u202Fx" }
            // Validity comes from the shared scaleFactorText state, not from the value parameter,
            // so the error flag follows that state.
            val scaleFactorTextValid = scaleFactorText.value.isScaleFactorTextValid()

            // On Enter, applyScaleFactor receives scaleFactorText.value, the shared text, rather
            // than the value parameter.
            IxlavikTheme.OutlinedTextField(
                value = value,
                onValueChange = onValueChange,
                modifier = modifier.width(120.dp).alignBy(LastBaseline)
                                   .onKeyShortcut(KeyShortcut.anyEnter(), onPreview = true)
                { applyScaleFactor(scaleFactorText.value) },
                label = { Text("Scale") },
                isError = !scaleFactorTextValid,
                visualTransformation = visualTransformation,
                singleLine = true
            )
        }
    }
}
