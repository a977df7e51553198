package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

/**
 * [EffectSource] that returns the power need property of the first fitted module whose power need
 * is among the affected properties, or `null` if there is none.
 */
internal object PowerNeedEffectSource : EffectSource {
    @Composable
    override fun invoke(
        fit: Fit,
        affectedProperties: Set<AttributeProperty<*>>,
    ): AttributeProperty<*>? {
        // Modules are scanned in fitted order, so the first match wins; modules with no power need
        // are skipped.
        return fit.modules.all.firstNotNullOfOrNull { module ->
            module.powerNeed?.takeIf { it in affectedProperties }
        }
    }
}
