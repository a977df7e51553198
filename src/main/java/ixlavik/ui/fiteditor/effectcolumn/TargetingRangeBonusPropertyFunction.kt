/*
 * Composable invoke operator that returns the module's targeting range bonus as a non-null
 * attribute property.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit
import ixlavik.fitting.Module

internal object TargetingRangeBonusPropertyFunction {
    @Composable
    operator fun invoke(
        fit: Fit,
        module: Module,
    ): AttributeProperty<Double> = module.targetingRangeBonus
}
