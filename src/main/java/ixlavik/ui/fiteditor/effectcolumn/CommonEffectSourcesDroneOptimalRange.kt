/*
 * Returns the optimal range property of the first drone in fit.drones.all whose optimal range is
 * in the affected set, or null if there is none.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

internal object CommonEffectSourcesDroneOptimalRange : @Composable (
    Fit,
    Set<AttributeProperty<*>>,
) -> AttributeProperty<*>? {
    @Composable
    override fun invoke(
        fit: Fit,
        affectedProperties: Set<AttributeProperty<*>>,
    ): AttributeProperty<*>? {
        for (drone in fit.drones.all) {
            // The loop stops at the first match, so the order of the drones decides which property
            // is returned.
            if (drone.optimalRange != null && drone.optimalRange in affectedProperties) {
                return drone.optimalRange
            }
        }

        return null
    }
}
