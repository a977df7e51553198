/*
 * Maps an Environment to its remote shield boost amount multiplier property, a stateless
 * PropertySpec singleton.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Environment

/** Reads [Environment.shieldRemoteBoostAmountMultiplier] directly. */
object RemoteShieldBoostAmountMultiplierProperty : PropertySpec {
    /**
     * Callable only from composable code.
     */
    @Composable
    override fun invoke(environment: Environment): AttributeProperty<Double> = environment.shieldRemoteBoostAmountMultiplier
}
