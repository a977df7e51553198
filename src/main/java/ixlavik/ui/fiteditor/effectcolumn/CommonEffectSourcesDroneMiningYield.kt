/*
 * Returns the mining amount property of the first drone in fit.drones.all whose mining amount is
 * in the affected set, or null if there is none.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

internal object CommonEffectSourcesDroneMiningYield : @Composable (
    Fit,
    Set<AttributeProperty<*>>,
) -> AttributeProperty<*>? {
    @Composable
    override fun invoke(
        fit: Fit,
        affectedProperties: Set<AttributeProperty<*>>,
    ): AttributeProperty<*>? {
        for (drone in fit.drones.all) {
            // The null test skips drones without a mining amount before the set lookup.
            if (drone.miningAmount != null && drone.miningAmount in affectedProperties) {
                return drone.miningAmount
            }
        }

        return null
    }
}
