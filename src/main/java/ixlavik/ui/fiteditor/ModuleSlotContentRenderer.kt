/*
 * Stateless ModuleSlotContentProvider that renders a module slot by forwarding every argument
 * unchanged to the ModuleSlotContent composable, inside the given grid row scope.
 */
package ixlavik.ui.fiteditor

import androidx.compose.runtime.Composable
import compose.widgets.GridScope
import eve.data.ModuleType
import ixlavik.fitting.Module

/**
 * As an object, a single instance serves every slot, so it must not keep any per-slot state.
 */
internal object ModuleSlotContentRenderer: ModuleSlotContentProvider {
    @Composable override fun content(
        scope: GridScope.GridRowScope,
        module: Module,
        moduleCount: Int?,
        carousel: Carousel<ModuleType>,
        togglePrimaryState: () -> Unit,
        toggleOverloaded: () -> Unit,
        toggleOnline: () -> Unit,
        showSpoolupCyclesSelector: () -> Unit
    ) = with(scope) {
        ModuleSlotContent(
            module = module,
            moduleCount = moduleCount,
            carousel = carousel,
            togglePrimaryState = togglePrimaryState,
            toggleOverloaded = toggleOverloaded,
            toggleOnline = toggleOnline,
            showSpoolupCyclesSelector = showSpoolupCyclesSelector
        )
    }
}
