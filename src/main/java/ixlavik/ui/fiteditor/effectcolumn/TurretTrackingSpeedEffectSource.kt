package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

/**
 * [EffectSource] that returns the tracking speed property of the first fitted module whose tracking
 * speed is among the affected properties, or `null` if there is none.
 */
internal object TurretTrackingSpeedEffectSource : EffectSource {
    @Composable
    override fun invoke(
        fit: Fit,
        affectedProperties: Set<AttributeProperty<*>>,
    ): AttributeProperty<*>? {
        // Scanned in fitted order, so the first match wins; modules without a tracking speed are
        // skipped.
        return fit.modules.all.firstNotNullOfOrNull { module ->
            module.trackingSpeed?.takeIf { it in affectedProperties }
        }
    }
}
