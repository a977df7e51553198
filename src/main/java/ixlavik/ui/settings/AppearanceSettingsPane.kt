/*
 * Builds a settings pane where the user picks a color theme and a UI scale factor, both kept in
 * IxlavikContext.settings. A theme choice is written to settings at once, but the scale spinner
 * only edits a local text state, which reaches settings when Apply is pressed. The scale is shown
 * as a factor such as 1.25 and stored as an integer percent such as 125, and the helpers at the
 * bottom convert between the two. Apply is enabled only while isScaleFactorTextValid accepts the
 * text, and applyScaleFactor checks it again before writing.
 */
package ixlavik.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.LastBaseline
import androidx.compose.ui.unit.dp
import compose.widgets.DropdownField
import eve.data.toDecimalWithPrecisionAtMost
import ixlavik.ColorThemeStyle
import ixlavik.IxlavikContext
import ixlavik.ui.RaisedButtonWithText
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.widgets.DiscreteRangeSpinnerModel
import ixlavik.ui.widgets.Spinner
import kotlin.math.roundToInt

/**
 * The order of this list is the order of the dropdown entries.
 */
private val ColorThemeStyles = listOf(ColorThemeStyle.System, ColorThemeStyle.Light, ColorThemeStyle.Dark)

@Composable
fun AppearanceSettingsPane() {
    Column(
        modifier = Modifier.padding(IxlavikTheme.spacing.edgeMargins),
        verticalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.xlarge),
        horizontalAlignment = Alignment.Start,
    ) {
        ColorThemeStyleSelector()
        UiScaleSelector()
    }
}

@Composable
private fun ColorThemeStyleSelector() {
    Column(
        verticalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.xsmall),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            "Color Theme",
            style = IxlavikTheme.textStyles.caption,
        )
        // The current value is read from settings, and the callback writes the new choice back, so
        // the theme changes with no Apply step.
        DropdownField(
            values = ColorThemeStyles,
            value = IxlavikContext.settings.colorThemeStyle,
            onValueChange = { _, style -> IxlavikContext.settings.colorThemeStyle = style },
            valueAsString = {
                when (it) {
                    ColorThemeStyle.System -> "System Style"
                    ColorThemeStyle.Light -> "Light"
                    ColorThemeStyle.Dark -> "Dark"
                }
            },
            modifier = Modifier.width(200.dp),
        )
    }
}

@Composable
private fun UiScaleSelector() {
    Column(
        verticalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.xsmall),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.medium),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The initial text is taken from settings once, on first composition. The state object
            // is kept, not only delegated, so that the text field provider can share it.
            val scaleFactorTextState = remember { mutableStateOf(IxlavikContext.settings.uiScaleFactorPct.toDisplayedScaleFactor()) }
            var scaleFactorText by scaleFactorTextState
            // The range and step are in percents, so the spinner walks 50, 60, … 300. Typed text
            // such as "1.25" is parsed into 125.
            val model = remember {
                DiscreteRangeSpinnerModel(
                    range = 50..300,
                    step = 10,
                    increment = Int::plus,
                    decrement = Int::minus,
                    // The text is the scale factor; the spinner works in percents
                    stringToFieldValue = {
                        this.toFloatOrNull()?.let { fVal ->
                            (fVal * 100).roundToInt()
                        }
                    },
                    fieldValueToString = Int::toDisplayedScaleFactor,
                )
            }

            Spinner(
                text = scaleFactorText,
                onTextChange = { newText -> scaleFactorText = newText },
                textFieldProvider = UiScaleSelectorTextFieldProvider(this, scaleFactorTextState),
                model = model,
            )

            // Enablement is recomputed from the current text on each recomposition.
            IxlavikTheme.RaisedButtonWithText(
                "Apply",
                modifier = Modifier.alignBy(LastBaseline),
                enabled = scaleFactorText.isScaleFactorTextValid(),
            ) {
                // Nothing reaches settings until this click, so typing or spinning alone never
                // rescales the UI.
                applyScaleFactor(scaleFactorText)
            }
        }
        Text(
            "The UI will be scaled by this factor.\nValid values are between 0.5x and 3x.",
            style = IxlavikTheme.textStyles.detailedText(),
        )
    }
}

private fun Int.toDisplayedScaleFactor(): String {
    // The percent is divided by 100 before formatting, so 125 becomes 1.25.
    return (this / 100.0).toDecimalWithPrecisionAtMost(2)
}

internal fun String.isScaleFactorTextValid(): Boolean {
    // Empty or non-numeric text is rejected here.
    val fVal = this.toFloatOrNull() ?: return false
    // The inclusive bounds 0.5 and 3.0 match the spinner's 50..300 percent range.
    return (0.5f <= fVal && fVal <= 3.0f)
}

internal fun applyScaleFactor(text: String) {
    // This repeats the button's check, so a direct call with bad text changes nothing.
    if (!text.isScaleFactorTextValid()) {
        return
    }
    val fVal = text.toFloat()
    // The value is rounded to a whole percent and is not snapped to the spinner step, so "1.234"
    // stores 123.
    val valPct = (fVal * 100).roundToInt()
    IxlavikContext.settings.uiScaleFactorPct = valPct
}
