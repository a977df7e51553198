/*
 * Plots a configurable effect against distance and lets the user edit its three parameters.
 * GenericEffectGraphPane owns the current GenericEffect, seeded from the graph settings, and hands
 * it to GenericEffectGraph for drawing and to GenericEffectEditor for editing. The editor keeps
 * raw text for each field. applyValues parses all three and, only if every one is valid, passes a
 * new GenericEffect to the pane's callback, which updates the state and writes the values back to
 * the settings. Ranges are kept in km inside the pane and converted to meters only when read from
 * or written to the settings.
 */
package ixlavik.ui.graphs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.material.LocalContentColor
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import compose.input.KeyShortcut
import compose.input.onKeyShortcut
import compose.widgets.FixedLineStyle
import compose.widgets.FunctionLineGraph
import compose.widgets.GraphLine
import compose.widgets.RaisedButtonWithText
import compose.widgets.defaultGraphProperties
import compose.widgets.rememberAppendSuffixTransformation
import eve.data.asDistance
import eve.data.toDecimalWithSignificantDigitsAtMost
import ixlavik.IxlavikContext
import ixlavik.fitting.effectivenessAtDistance
import ixlavik.ui.OutlinedTextField
import ixlavik.ui.IxlavikTheme

@Composable
fun GenericEffectGraphPane() {
    val settings = IxlavikContext.settings.graphs.genericEffect
    // The effect is seeded from the settings once and then kept across recompositions and saved
    // state. The settings keep the ranges in meters, the pane in km.
    var effect by rememberSaveable {
        mutableStateOf(
            GenericEffect(
                strength = settings.effectStrength.value,
                optimalRange = settings.optimalRange.value / 1000,
                falloffRange = settings.falloffRange.value / 1000
            )
        )
    }
    // Keyed on settings, so the callback is rebuilt only if the settings object changes. It
    // converts km back to meters for storage: an optimal range of 12.5 km is saved as 12500.0.
    val onSetEffect = remember(settings) {
        { newEffect: GenericEffect ->
            effect = newEffect
            settings.effectStrength.value = newEffect.strength
            settings.optimalRange.value = newEffect.optimalRange * 1000
            settings.falloffRange.value = newEffect.falloffRange * 1000
        }
    }
    // Both slots read the same effect state, so a change made through onSetEffect recomposes the
    // graph with the new values.
    GraphPaneScaffold(
        graph = { modifier -> GenericEffectGraph(effect, modifier) },
        paramsEditor = { modifier -> GenericEffectEditor(effect, onSetEffect, modifier) },
    )
}

/**
 * Edits are held as text and reach the effect only through applyValues, which runs on Enter in any
 * field or on the button. Typing alone changes nothing in the graph or the settings.
 */
@Composable
private fun GenericEffectEditor(
    effect: GenericEffect,
    onSetEffect: (GenericEffect) -> Unit,
    modifier: Modifier,
) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.large),
        verticalAlignment = Alignment.Bottom
    ) {
        // These remember calls have no key, so each text is seeded from effect once and is not
        // refreshed if effect later changes elsewhere. Values start with at most 4 significant
        // digits.
        val effectStrengthText = remember {
            mutableStateOf(effect.strength.toDecimalWithSignificantDigitsAtMost(4))
        }
        val optimalRangeText = remember {
            mutableStateOf(effect.optimalRange.toDecimalWithSignificantDigitsAtMost(4))
        }
        val falloffRangeText = remember {
            mutableStateOf(effect.falloffRange.toDecimalWithSignificantDigitsAtMost(4))
        }

        // isError is evaluated again on every recomposition from the current text, so the field
        // shows an error as soon as its text no longer parses.
        IxlavikTheme.OutlinedTextField(
            value = effectStrengthText.value,
            onValueChange = { effectStrengthText.value = it },
            isError = parseEffectStrength(effectStrengthText.value) == null,
            label = { Text("Effect Strength") },
            singleLine = true,
            modifier = Modifier
                .width(EffectStrengthTextFieldWidth)
                .onKeyShortcut(
                    trigger = KeyShortcut.anyEnter(),
                    allEnabled = true
                ) {
                    // Enter applies all three fields, not just this one, and does nothing if any
                    // field is invalid.
                    applyValues(onSetEffect, effectStrengthText, optimalRangeText, falloffRangeText)
                }
        )

        // The km suffix is only drawn, not stored, so the text stays a plain number for
        // parseDistance.
        val distanceSuffix = rememberAppendSuffixTransformation { "\u202Fkm" }
        IxlavikTheme.OutlinedTextField(
            value = optimalRangeText.value,
            onValueChange = { optimalRangeText.value = it },
            isError = parseDistance(optimalRangeText.value) == null,
            label = { Text("Optimal Range") },
            singleLine = true,
            modifier = Modifier
                .width(EffectDistanceTextFieldWidth)
                .onKeyShortcut(
                    trigger = KeyShortcut.anyEnter(),
                    allEnabled = true
                ) {
                    applyValues(onSetEffect, effectStrengthText, optimalRangeText, falloffRangeText)
                },
            visualTransformation = distanceSuffix,
        )

        IxlavikTheme.OutlinedTextField(
            value = falloffRangeText.value,
            onValueChange = { falloffRangeText.value = it },
            isError = parseDistance(falloffRangeText.value) == null,
            label = { Text("Falloff Range") },
            singleLine = true,
            modifier = Modifier
                .width(EffectDistanceTextFieldWidth)
                .onKeyShortcut(
                    trigger = KeyShortcut.anyEnter(),
                    allEnabled = true
                ) {
                    applyValues(onSetEffect, effectStrengthText, optimalRangeText, falloffRangeText)
                },
            visualTransformation = distanceSuffix,
        )

        // Uses the same parsers as applyValues, so the button is enabled exactly when applying
        // would go through.
        val canApply = parseEffectStrength(effectStrengthText.value) != null
                && parseDistance(optimalRangeText.value) != null
                && parseDistance(falloffRangeText.value) != null
        RaisedButtonWithText(
            text = "Apply Changes",
            enabled = canApply,
            onClick = { applyValues(onSetEffect, effectStrengthText, optimalRangeText, falloffRangeText) }
        )
    }
}

@Composable
private fun GenericEffectGraph(
    effect: GenericEffect,
    modifier: Modifier,
) {
    // Distances are in km; asDistance expects meters
    val formatDistanceForDisplay = remember { { value: Double -> (value * 1000).asDistance(true) } }
    val formatEffectivenessForDisplay = remember { { value: Double -> value.toDecimalWithSignificantDigitsAtMost(2) } }

    // The !! asserts that a color is returned when the list of colors already in use is empty.
    val lineColor = nextGraphSourceColor(emptyList())!!
    // Show the optimal range plus three falloff ranges
    val range = 0.0..(effect.optimalRange + 3 * effect.falloffRange)
    // The y range puts 110% of the strength on its own side of zero and 5% on the other side, so
    // the bounds stay ascending whatever the sign. Strength 200 gives -10..220, and strength -200
    // gives -220..10.
    val strengthRange = if (effect.strength >= 0.0) {
        -0.05 * effect.strength..1.1 * effect.strength
    } else {
        1.1 * effect.strength..-0.05 * effect.strength
    }
    // Grid and axis colors derive from the current content color. The hover label background is
    // black on a light theme and white on a dark one.
    val properties = defaultGraphProperties.copy(
        gridStrokeColor = LocalContentColor.current.copy(alpha = 0.15f),
        axisStrokeColor = LocalContentColor.current,
        horizontalPadding = 80.dp,
        verticalPadding = 100.dp,
        horizontalAxisValueFormatter = formatDistanceForDisplay,
        verticalAxisValueFormatter = formatEffectivenessForDisplay,
        hoverLineProperties = defaultGraphProperties.hoverLineProperties.copy(
            textColor = LocalContentColor.current,
            valueFormatter = formatDistanceForDisplay,
            hoverLineYValueFormatter = remember {
                { _: GraphLine, _: Double, value: Double -> formatEffectivenessForDisplay(value) }
            },
            backgroundColor = if (IxlavikTheme.colors.base().isLight) Color.Black else Color.White,
        )
    )

    // With an optimal range of 10 km and a falloff of 5 km, the x axis spans 0..25 km. Each point
    // is the strength times the effectiveness at that distance.
    FunctionLineGraph(
        modifier = modifier,
        xRange = range,
        yRange = strengthRange,
        properties = properties,
        lines = listOf(
            GraphLine(
                name = "Effectiveness",
                function = remember(effect) {
                    { distance: Double -> effect.strength * effectivenessAtDistance(distance, effect.optimalRange, effect.falloffRange) }
                },
                lineThickness = 2f,
                lineStyle = FixedLineStyle { defaultLineStyle(lineColor) }
            )
        ),
    )
}


/**
 * Both field widths are 160 dp but are kept as separate constants.
 */
private val EffectStrengthTextFieldWidth = 160.dp
private val EffectDistanceTextFieldWidth = 160.dp

/**
 * Any parseable number is accepted, negatives included, and the y range above handles either sign.
 */
private fun parseEffectStrength(text: String): Double? {
    return text.toDoubleOrNull()
}

/**
 * A distance must parse and be non-negative. 0 is allowed, while -1 or text such as "5km" gives
 * null.
 */
private fun parseDistance(text: String): Double? {
    return text.toDoubleOrNull()?.takeIf { it >= 0 }
}

private fun applyValues(
    onSetEffect: (GenericEffect) -> Unit,
    effectStrengthText: MutableState<String>,
    optimalRangeText: MutableState<String>,
    falloffRangeText: MutableState<String>
) {
    // Each parse returns early on failure, so onSetEffect is called only when all three values are
    // valid, never with a partial update.
    val effectStrength = parseEffectStrength(effectStrengthText.value) ?: return
    val optimalRange = parseDistance(optimalRangeText.value) ?: return
    val falloffRange = parseDistance(falloffRangeText.value) ?: return

    onSetEffect(
        GenericEffect(
            strength = effectStrength,
            optimalRange = optimalRange,
            falloffRange = falloffRange,
        ))
}

/**
 * An effect of [strength] within [optimalRange], falling off over [falloffRange] (ranges in km).
 */
data class GenericEffect(val strength: Double, val optimalRange: Double, val falloffRange: Double)
