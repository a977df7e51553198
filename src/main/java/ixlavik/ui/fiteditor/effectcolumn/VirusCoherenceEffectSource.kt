package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

/**
 * [EffectSource] that returns the virus coherence property of the first fitted module whose virus
 * coherence is among the affected properties, or `null` if there is none.
 */
internal object VirusCoherenceEffectSource : EffectSource {
    @Composable
    override fun invoke(
        fit: Fit,
        affectedProperties: Set<AttributeProperty<*>>,
    ): AttributeProperty<*>? {
        // Scanned in fitted order, so the first match wins; modules without virus coherence are
        // skipped.
        return fit.modules.all.firstNotNullOfOrNull { module ->
            module.virusCoherence?.takeIf { it in affectedProperties }
        }
    }
}
