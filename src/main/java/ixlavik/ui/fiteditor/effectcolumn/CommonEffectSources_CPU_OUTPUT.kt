/*
 * Returns the fit's total CPU output property as a composable effect source for the column.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

internal object CommonEffectSources_CPU_OUTPUT {
    @Composable
    operator fun invoke(fit: Fit): AttributeProperty<*> = fit.fitting.cpu.totalProperty
}
