/*
 * Supplies a grid cell that draws the given module's type icon by handing the module to the shared
 * icon cell content.
 */
package ixlavik.optimizer

import androidx.compose.runtime.Composable

import compose.widgets.GridScope

import ixlavik.fitting.Module
import ixlavik.ui.fiteditor.TypeIconCellContent

internal class ModuleRowIconCell(
    private val module: Module,
) : @Composable (GridScope.GridCellScope) -> Unit {
    @Composable
    override fun invoke(cellScope: GridScope.GridCellScope) {
        TypeIconCellContent(typeWrapper = module)
    }
}
