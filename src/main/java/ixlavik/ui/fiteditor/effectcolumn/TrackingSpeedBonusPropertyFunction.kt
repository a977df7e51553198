/*
 * Composable invoke operator that returns the module's tracking speed bonus attribute property, or
 * null when the module provides none.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit
import ixlavik.fitting.Module

internal object TrackingSpeedBonusPropertyFunction {
    @Composable
    operator fun invoke(
        fit: Fit,
        module: Module,
    ): AttributeProperty<Double>? = module.trackingSpeedBonus
}
