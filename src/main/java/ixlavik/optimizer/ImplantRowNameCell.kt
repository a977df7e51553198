/*
 * Renders an implant's short type name as one ellipsized line in a grid cell, and can be passed
 * anywhere a composable grid-cell content function is expected.
 */
package ixlavik.optimizer

import androidx.compose.material.LocalTextStyle
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow

import compose.widgets.GridScope

import ixlavik.fitting.Implant
import ixlavik.ui.shortName

internal class ImplantRowNameCell(
    private val implant: Implant
) : @Composable (GridScope.GridCellScope) -> Unit {
    @Composable
    override fun invoke(cellScope: GridScope.GridCellScope) {
        // Uses the ambient text style so this cell matches the surrounding grid text.
        Text(
            text = implant.type.shortName(),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = LocalTextStyle.current,
        )
    }
}
