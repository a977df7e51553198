/*
 * Returns the damage multiplier of the first drone in fit.drones.all whose multiplier is in the
 * affected set, or null if there is none.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

internal object CommonEffectSourcesDroneDamageMultiplier : @Composable (
    Fit,
    Set<AttributeProperty<*>>,
) -> AttributeProperty<*>? {
    @Composable
    override fun invoke(
        fit: Fit,
        affectedProperties: Set<AttributeProperty<*>>,
    ): AttributeProperty<*>? {
        for (drone in fit.drones.all) {
            // Drones without the property are skipped, and when two drones match, the earlier one
            // wins.
            if (drone.damageMultiplier != null && drone.damageMultiplier in affectedProperties) {
                return drone.damageMultiplier
            }
        }

        return null
    }
}
