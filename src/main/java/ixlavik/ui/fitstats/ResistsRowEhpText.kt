package ixlavik.ui.fitstats

import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import compose.widgets.GridScope
import eve.data.asHitPoints
import ixlavik.ui.IxlavikTheme

class ResistsRowEhpText(
    private val ehp: Double,
    private val cell: GridScope.GridCellScope,
) {
    @Composable
    operator fun invoke() = Text(
        text = ehp.asHitPoints(true, false),
        modifier = cell.run {
            // align is only callable inside the grid cell's scope, hence cell.run; the text stays
            // on one line and is ellipsized when the cell is narrow.
            Modifier
                .padding(start = IxlavikTheme.spacing.xsmall)
                .align(Alignment.CenterStart)
        },
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        softWrap = true
    )
}
