/*
 * Draws the spool-up part of a module slot row: a medium-width spacer followed by a cycles
 * indicator, which opens the selector through the stored callback.
 */
package ixlavik.ui.fiteditor

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import eve.data.ModuleType
import ixlavik.fitting.Module
import ixlavik.ui.IxlavikTheme

class ModuleSlotSpoolupContent(
    private val module: Module,
    private val showSpoolupCyclesSelector: () -> Unit
) {
    @Composable operator fun invoke(rowScope: RowScope, moduleType: ModuleType) {
        // When spoolupCycles is null, nothing is emitted, not even the spacer.
        if(module.spoolupCycles != null) {
            Spacer(Modifier.width(IxlavikTheme.spacing.medium))
            SpoolupCyclesIndicator(module, showSpoolupCyclesSelector)
        }
    }
}
