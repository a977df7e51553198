/*
 * Maps an Environment to its signature radius multiplier property, a stateless PropertySpec
 * singleton.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Environment

/** Reads [Environment.signatureRadiusMultiplier] directly. */
object SignatureRadiusMultiplierProperty : PropertySpec {
    /**
     * Must be invoked within composition, like any composable function.
     */
    @Composable
    override fun invoke(environment: Environment): AttributeProperty<Double> = environment.signatureRadiusMultiplier
}
