package ixlavik.ui.fiteditor

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import compose.utils.tooltip
import compose.widgets.GridScope
import ixlavik.ui.fiteditor.effectcolumn.TextAndTooltip

/**
 * A cell (by default in the fit editor's effect column, 6) showing [textAndTooltip]'s text, with its tooltip on
 * hovering; empty when null.
 */
@Composable
fun GridScope.GridRowScope.TextAndTooltipCell(textAndTooltip: TextAndTooltip?, cellIndex: Int = 6) {
    // The cell is emitted even when empty, so the row keeps its columns.
    cell(cellIndex) {
        if (textAndTooltip != null) {
            // One line, cut with an ellipsis; the tooltip holds the full text.
            Text(
                text = textAndTooltip.text,
                modifier = Modifier.tooltip(textAndTooltip.tooltip),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
