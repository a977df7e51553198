package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

/**
 * Returns the first module's speed factor bonus that is among the affected properties; modules
 * without that property are skipped, and null results when none match.
 */
object ImplantEffectSourcesPropmodSpeedFactorBonus {
    // Every fitted module is considered; no module type filter applies here
    @Composable
    operator fun invoke(fit: Fit, affectedProperties: Set<AttributeProperty<*>>) =
        fit.modules.all.firstNotNullOfOrNull { module ->
            module
                .speedFactorBonus
                ?.takeIf { affectedProperties.contains(it) }
        }
}
