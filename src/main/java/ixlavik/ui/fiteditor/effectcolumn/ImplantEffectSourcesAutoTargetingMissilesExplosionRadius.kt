/*
 * Finds the first fitted module whose loaded charge has its missile explosion radius among the
 * affected properties.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

object ImplantEffectSourcesAutoTargetingMissilesExplosionRadius {
    /**
     * Gives null if no module matches, and earlier modules win.
     */
    @Composable
    operator fun invoke(fit: Fit, affectedProperties: Set<AttributeProperty<*>>) =
        fit.modules.all.firstNotNullOfOrNull { module ->
            module.loadedCharge
                ?.missileExplosionRadius
                ?.takeIf { affectedProperties.contains(it) }
        }
}
