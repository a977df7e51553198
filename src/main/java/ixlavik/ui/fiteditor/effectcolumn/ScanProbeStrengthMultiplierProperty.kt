/*
 * Maps an Environment to its scan probe strength bonus property, returned unchanged as an
 * AttributeProperty<Double>.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Environment

/** Reads [Environment.scanProbeStrengthBonus] directly. */
object ScanProbeStrengthMultiplierProperty : PropertySpec {
    /**
     * Callable only from composable code.
     */
    @Composable
    override fun invoke(environment: Environment): AttributeProperty<Double> = environment.scanProbeStrengthBonus
}
