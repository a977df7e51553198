/*
 * Supplies a composable lookup that returns the speed limit property from the fit's propulsion.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable

import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

val CommonEffectSources.SPEED_LIMIT: @Composable (Fit) -> AttributeProperty<*>
    get() = { fit -> fit.propulsion.speedLimit }
