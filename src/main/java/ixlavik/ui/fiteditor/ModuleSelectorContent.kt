/*
 * Adapts ModuleSelectorProvider to the ModuleSelector composable inside the given grid row scope,
 * adding the stored slot group and cannotFitReason and passing the carousel and callbacks through
 * unchanged.
 */
package ixlavik.ui.fiteditor

import androidx.compose.runtime.Composable
import compose.widgets.GridScope
import eve.data.ModuleType

internal class ModuleSelectorContent(
    private val slotGroup: ModuleSlotGroup,
    private val slotActions: ModuleSlotActions
): ModuleSelectorProvider {
    @Composable override fun content(
        scope: GridScope.GridRowScope,
        carousel: Carousel<ModuleType>,
        onModuleSelected: (ModuleType) -> Unit,
        onEditingCancelled: () -> Unit
    ) = with(scope) {
        ModuleSelector(
            slotGroup = slotGroup,
            carousel = carousel,
            cannotFitReason = slotActions.cannotFitReason,
            onModuleSelected = onModuleSelected,
            onEditingCancelled = onEditingCancelled
        )
    }
}
