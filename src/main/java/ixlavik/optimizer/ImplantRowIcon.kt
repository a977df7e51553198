/*
 * Grid cell content that draws the type icon of a single implant.
 */
package ixlavik.optimizer

import androidx.compose.runtime.Composable
import compose.widgets.GridScope
import ixlavik.fitting.Implant
import ixlavik.ui.fiteditor.TypeIconCellContent

internal class ImplantRowIcon(
    private val implant: Implant,
) : @Composable (GridScope.GridCellScope) -> Unit {
    @Composable
    override fun invoke(cell: GridScope.GridCellScope) {
        TypeIconCellContent(implant)
    }
}
