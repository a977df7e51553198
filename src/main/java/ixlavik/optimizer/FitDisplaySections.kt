/*
 * Lays out a fit's implant and command-effect sections one after the other in one grid.
 */
package ixlavik.optimizer

import androidx.compose.runtime.Composable
import compose.widgets.GridScope
import kotlin.jvm.internal.Ref
import ixlavik.fitting.Fit

internal class FitDisplaySections(private val rowIndex: Ref.IntRef, private val grid: GridScope, private val fit: Fit, private val originalFit: Fit) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Each section's result is added to the shared row index so the next section starts below
        // it; command effects come from originalFit.
        rowIndex.element += ImplantSection(grid, rowIndex.element, fit.implants.fitted)
        rowIndex.element += CommandEffectsSection(grid, rowIndex.element, originalFit.commandEffects)
    }
}
