/*
 * Holds one fixed index and, when invoked from composable code, returns the subsystem's core bonus
 * property at that index.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Subsystem

internal class CoreBonusPctProperty(private val index: Int) {
    @Composable
    operator fun invoke(subsystem: Subsystem): AttributeProperty<Double> = subsystem.coreBonusProperty(index)
}
