/*
 * A grid cell that shows a section title as text styled for the fit editor's section headings.
 */
package ixlavik.optimizer

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow

import compose.widgets.GridScope.GridCellScope

import ixlavik.ui.IxlavikTheme

internal class SectionTitleCell(private val text: String) : @Composable (GridCellScope) -> Unit {
    @Composable
    override fun invoke(cell: GridCellScope) {
        // With maxLines set to 1 and Ellipsis overflow, a long title stays on one line and ends in
        // an ellipsis.
        Text(
                text,
                style = IxlavikTheme.textStyles.fitEditorSectionTitle,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
        )
    }

}
