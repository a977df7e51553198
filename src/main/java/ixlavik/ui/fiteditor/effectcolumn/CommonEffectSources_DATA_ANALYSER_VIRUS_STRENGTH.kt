/*
 * Scans the fitted modules in order and returns the first virus strength property found in
 * affectedProperties, or null if none is found.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

internal object CommonEffectSources_DATA_ANALYSER_VIRUS_STRENGTH {
    @Composable
    operator fun invoke(fit: Fit, affectedProperties: Set<AttributeProperty<*>>): AttributeProperty<*>? {
        fit.modules.all.forEach { module ->
            module.virusStrength?.let { virusStrength ->
                if (virusStrength in affectedProperties) return virusStrength
            }
        }
        // Result when no module matches, including when no modules are fitted.
        return null
    }
}
