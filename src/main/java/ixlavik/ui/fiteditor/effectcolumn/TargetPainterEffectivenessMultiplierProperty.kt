/*
 * Composable lookup returning the environment's target painter effectiveness multiplier property,
 * typed as never null.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Environment

val TargetPainterEffectivenessMultiplierProperty: @Composable (Environment) -> AttributeProperty<Double> =
	{ it.targetPainterEffectivenessMultiplier }
