/*
 * Returns the activation duration property of the first drone in fit.drones.all whose activation
 * duration is in the affected set, or null if there is none.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

internal object CommonEffectSourcesDroneIceHarvestingDuration : @Composable (
    Fit,
    Set<AttributeProperty<*>>,
) -> AttributeProperty<*>? {
    @Composable
    override fun invoke(
        fit: Fit,
        affectedProperties: Set<AttributeProperty<*>>,
    ): AttributeProperty<*>? {
        for (drone in fit.drones.all) {
            // Drones without an activation duration are skipped, and having no drones or no match
            // gives null.
            if (drone.activationDuration != null && drone.activationDuration in affectedProperties) {
                return drone.activationDuration
            }
        }

        return null
    }
}
