/*
 * Maps an Environment to its shield hitpoints multiplier property, returned as an
 * AttributeProperty<Double>.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Environment

/** Reads [Environment.shieldHitpointsMultiplier] directly. */
object ShieldHpMultiplierProperty : PropertySpec {
    /**
     * Callable only from composable code.
     */
    @Composable
    override fun invoke(environment: Environment): AttributeProperty<Double> = environment.shieldHitpointsMultiplier
}
