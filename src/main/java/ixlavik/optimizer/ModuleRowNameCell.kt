/*
 * Renders a module slot's name as one ellipsized line in a grid cell, and shows a fixed label when
 * the slot holds no module.
 */
package ixlavik.optimizer

import androidx.compose.material.LocalTextStyle
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow

import compose.widgets.GridScope

import ixlavik.fitting.Module

internal class ModuleRowNameCell(
    private val module: Module?,
) : @Composable (GridScope.GridCellScope) -> Unit {
    @Composable
    override fun invoke(cellScope: GridScope.GridCellScope) {
        // A null module stands for an empty slot.
        val name = module?.name ?: "Empty Slot"

        Text(
            text = name,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = LocalTextStyle.current,
        )
    }
}
