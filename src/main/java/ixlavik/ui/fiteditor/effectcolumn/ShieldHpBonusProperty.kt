/*
 * Maps an Environment to its shield hitpoints bonus property, a stateless PropertySpec singleton.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Environment

/** Reads [Environment.shieldHitpointsBonus] directly. */
object ShieldHpBonusProperty : PropertySpec {
    /**
     * Callable only from composable code.
     */
    @Composable
    override fun invoke(environment: Environment): AttributeProperty<Double> = environment.shieldHitpointsBonus
}
