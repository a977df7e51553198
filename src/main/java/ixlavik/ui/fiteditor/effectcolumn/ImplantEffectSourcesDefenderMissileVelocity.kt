/*
 * Finds the first fitted module whose loaded charge has its missile velocity among the affected
 * properties.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

object ImplantEffectSourcesDefenderMissileVelocity {
    /**
     * Modules without a charge are skipped, and null means none matched.
     */
    @Composable
    operator fun invoke(fit: Fit, affectedProperties: Set<AttributeProperty<*>>) =
        fit.modules.all.firstNotNullOfOrNull { module ->
            module.loadedCharge
                ?.missileVelocity
                ?.takeIf { affectedProperties.contains(it) }
        }
}
