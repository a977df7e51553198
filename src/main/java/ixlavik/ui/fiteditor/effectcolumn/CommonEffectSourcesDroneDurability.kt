/*
 * Returns the shield hp property of the first drone in fit.drones.all whose shield hp is in the
 * affected set, or null if there is none.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

internal object CommonEffectSourcesDroneDurability : @Composable (
    Fit,
    Set<AttributeProperty<*>>,
) -> AttributeProperty<*>? {
    @Composable
    override fun invoke(
        fit: Fit,
        affectedProperties: Set<AttributeProperty<*>>,
    ): AttributeProperty<*>? {
        for (drone in fit.drones.all) {
            // Drones without shield hp are skipped, and an empty drone list gives null.
            if (drone.defenses.shield.hp != null && drone.defenses.shield.hp in affectedProperties) {
                return drone.defenses.shield.hp
            }
        }

        return null
    }
}
