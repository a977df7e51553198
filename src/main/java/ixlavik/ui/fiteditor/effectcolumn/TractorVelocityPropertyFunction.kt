/*
 * Composable invoke operator that returns the module's maximum tractor velocity as a non-null
 * attribute property.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit
import ixlavik.fitting.Module

internal object TractorVelocityPropertyFunction {
    @Composable
    operator fun invoke(
        fit: Fit,
        module: Module,
    ): AttributeProperty<Double> = module.maxTractorVelocity
}
