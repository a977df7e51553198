/*
 * Maps an Environment to its bomb effectiveness multiplier property, a stateless PropertySpec
 * singleton.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Environment

/** Reads [Environment.bombEffectivenessMultiplier] directly. */
object SmartbombDamageMultiplierProperty : PropertySpec {
    /**
     * Must be invoked within composition, like any composable function.
     */
    @Composable
    override fun invoke(environment: Environment): AttributeProperty<Double> = environment.bombEffectivenessMultiplier
}
