/*
 * Draws a slot's optimizer setting as a read-only tri-state checkbox with a short caption, inside
 * a row whose tooltip explains that setting. Off, On and Indeterminate each map to one tooltip and
 * one caption, and the checkbox is disabled while an optimization is in progress.
 */
package ixlavik.optimizer

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material.Text
import androidx.compose.material.TriStateCheckbox
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.text.style.TextOverflow

import compose.widgets.GridScope

import ixlavik.ui.IxlavikTheme
import compose.utils.tooltip

internal class ModuleRowStateCell(
    private val state: ToggleableState,
    private val isOptimizationInProgress: Boolean,
) : @Composable (GridScope.GridCellScope) -> Unit {
    @Composable
    override fun invoke(cellScope: GridScope.GridCellScope) {
        // The tooltip is attached to the whole row, so hovering over either the box or the caption
        // shows it.
        val tooltipText =
            when (state) {
                ToggleableState.Off -> "Optimizer will not change this slot"
                ToggleableState.On -> "Optimizer may fit any module in this slot"
                ToggleableState.Indeterminate -> "Optimizer may fit a variation of the current module in this slot"
            }

        Row(
            modifier = Modifier.tooltip(tooltipText),
            horizontalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.xxsmall),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // With onClick set to null, the checkbox handles no clicks itself and only shows the
            // given state.
            TriStateCheckbox(
                state = state,
                onClick = null,
                enabled = !isOptimizationInProgress,
                colors = IxlavikTheme.colors.checkboxColors(),
            )

            // The caption words match the tooltips: Off is None, On is Any, and Indeterminate is
            // Variants.
            val text =
                when (state) {
                    ToggleableState.Off -> "None"
                    ToggleableState.On -> "Any"
                    ToggleableState.Indeterminate -> "Variants"
                }

            Text(
                text = text,
                style = IxlavikTheme.textStyles.caption,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
    }
}
