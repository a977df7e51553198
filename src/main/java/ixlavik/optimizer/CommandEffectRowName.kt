/*
 * Grid cell content that shows the name of the fit a remote command effect comes from, on one
 * line.
 */
package ixlavik.optimizer

import androidx.compose.material.LocalTextStyle
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow
import compose.widgets.GridScope
import ixlavik.IxlavikContext
import ixlavik.fitting.RemoteEffect

internal class CommandEffectRowName(
    private val commandEffect: RemoteEffect,
) : @Composable (GridScope.GridCellScope) -> Unit {
    @Composable
    override fun invoke(cell: GridScope.GridCellScope) {
        // The handle is looked up each time this cell composes, so the current fit name is read.
        val fitHandle = IxlavikContext.fits.handleOf(commandEffect.source)
        // Long names are cut to one ellipsized line in the surrounding text style.
        Text(
            text = fitHandle.name,
            overflow = TextOverflow.Ellipsis,
            softWrap = true,
            maxLines = 1,
            style = LocalTextStyle.current,
        )
    }
}
