/*
 * Grid cell content that draws the type icon of the ship a remote command effect comes from.
 */
package ixlavik.optimizer

import androidx.compose.runtime.Composable
import compose.widgets.GridScope
import ixlavik.fitting.RemoteEffect
import ixlavik.ui.fiteditor.TypeIconCellContent

internal class CommandEffectRowIcon(
    private val commandEffect: RemoteEffect,
) : @Composable (GridScope.GridCellScope) -> Unit {
    @Composable
    override fun invoke(cell: GridScope.GridCellScope) {
        // The icon is taken from the source fit's ship.
        TypeIconCellContent(commandEffect.source.ship)
    }
}
