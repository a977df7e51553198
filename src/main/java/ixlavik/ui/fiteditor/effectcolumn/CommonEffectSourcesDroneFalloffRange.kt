/*
 * Returns the falloff range property of the first drone in fit.drones.all whose falloff range is
 * in the affected set, or null if there is none.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

internal object CommonEffectSourcesDroneFalloffRange : @Composable (
    Fit,
    Set<AttributeProperty<*>>,
) -> AttributeProperty<*>? {
    @Composable
    override fun invoke(
        fit: Fit,
        affectedProperties: Set<AttributeProperty<*>>,
    ): AttributeProperty<*>? {
        for (drone in fit.drones.all) {
            // Only the first match is returned, so later drones' falloff ranges are never
            // reported.
            if (drone.falloffRange != null && drone.falloffRange in affectedProperties) {
                return drone.falloffRange
            }
        }

        return null
    }
}
