/*
 * Composable function object that scans a fit's modules and picks the signature radius bonus
 * property found in a given set of affected properties.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

object CommonEffectSourcesTargetPainterEffectiveness : @Composable (Fit, Set<AttributeProperty<*>>) -> AttributeProperty<*>? {
    @Composable
    override fun invoke(
        fit: Fit,
        affectedProperties: Set<AttributeProperty<*>>,
    ): AttributeProperty<*>? {
        // The first module signature radius bonus that is among the affected properties
        for (module in fit.modules.all) {
            val property = module.signatureRadiusBonus
            if (property in affectedProperties)
                return property
        }
        // Reached when no module matches, including a fit with no modules.
        return null
    }
}
