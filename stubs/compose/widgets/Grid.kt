// Replacement for the maker's Compose widgets library (compose.widgets): a simple grid of rows and cells.
package compose.widgets

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.ProvideTextStyle
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.layoutId
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.isSpecified

private val LocalRowIndex = compositionLocalOf<Int> { error("No row index: pass one or call row() inside inRow()") }

private class CellPosition(val index: Int, val span: Int, val alignment: Alignment)

private val NotACell = CellPosition(0, 0, Alignment.TopStart)

/**
 * The content scope of [SimpleGrid]: rows whose cells sit in the grid's columns. A column of
 * unspecified width shares, with the other such columns, the width the fixed ones leave.
 */
class GridScope internal constructor(
    private val columnWidths: List<Dp>,
    val defaultRowModifier: Modifier,
    private val cellContentAlignment: (Int) -> Alignment,
    private val selectionModel: SingleItemSelectionModel?,
) {

    /**
     * Runs [content] for row [rowIndex]: a [row] called in it without an index is that row.
     */
    @Composable
    fun inRow(rowIndex: Int, content: @Composable GridScope.() -> Unit) {
        CompositionLocalProvider(LocalRowIndex provides rowIndex) { content() }
    }

    /**
     * A row of cells. With a selection model, pressing the row selects [rowIndex] and the selected
     * row is highlighted.
     */
    @Composable
    fun row(
        rowIndex: Int = LocalRowIndex.current,
        modifier: Modifier = defaultRowModifier,
        content: @Composable GridRowScope.() -> Unit,
    ) {
        val selectionModifier = if (selectionModel == null) Modifier else Modifier.selectsIndex(selectionModel, rowIndex)
        Layout({ GridRowScope().content() }, selectionModifier.then(modifier)) { measurables, constraints ->
            val fixedWidth = columnWidths.filter { it.isSpecified }.sumOf { it.roundToPx() }
            val unspecifiedCount = columnWidths.count { !it.isSpecified }
            val sharedWidth = if (unspecifiedCount == 0 || !constraints.hasBoundedWidth) 0
                else (constraints.maxWidth - fixedWidth).coerceAtLeast(0) / unspecifiedCount
            val widths = columnWidths.map { if (it.isSpecified) it.roundToPx() else sharedWidth }
            val starts = widths.runningFold(0, Int::plus)
            val cells = measurables.map { measurable ->
                // Anything that is not a cell (e.g. a popup's anchor) gets no room
                val position = measurable.layoutId as? CellPosition ?: NotACell
                val end = (position.index + position.span).coerceAtMost(widths.size)
                val width = starts[end] - starts[position.index]
                position to measurable.measure(
                    Constraints(width, width, constraints.minHeight, constraints.maxHeight)
                )
            }
            val width = (if (unspecifiedCount > 0 && constraints.hasBoundedWidth) constraints.maxWidth else starts.last())
                .coerceIn(constraints.minWidth, constraints.maxWidth)
            val height = (cells.maxOfOrNull { it.second.height } ?: 0).coerceAtLeast(constraints.minHeight)
            layout(width, height) {
                for ((position, placeable) in cells) {
                    val y = position.alignment.align(IntSize(0, placeable.height), IntSize(0, height), layoutDirection).y
                    placeable.placeRelative(starts[position.index], y)
                }
            }
        }
    }

    inner class GridRowScope {

        /**
         * A cell at column [index], spanning [colSpan] columns.
         */
        @Composable
        fun cell(
            index: Int,
            colSpan: Int = 1,
            modifier: Modifier = Modifier,
            contentAlignment: Alignment = cellContentAlignment(index),
            content: @Composable GridCellScope.() -> Unit,
        ) {
            Box(modifier.layoutId(CellPosition(index, colSpan, contentAlignment)), contentAlignment) {
                GridCellScope(this).content()
            }
        }

        @Composable
        fun EmptyCell(index: Int) = cell(index) { }
    }

    class GridCellScope(boxScope: BoxScope) : BoxScope by boxScope
}

/**
 * A grid with columns of [columnWidths] (an unspecified width takes a share of the free width);
 * rows get [rowModifier] unless they pass their own. [cellContentAlignment] gives the default
 * alignment of each column's cells.
 */
@Composable
fun SimpleGrid(
    columnWidths: List<Dp>,
    modifier: Modifier = Modifier,
    rowModifier: Modifier = Modifier,
    selectionModel: SingleItemSelectionModel? = null,
    cellContentAlignment: (Int) -> Alignment = { Alignment.CenterStart },
    content: @Composable GridScope.() -> Unit,
) {
    val scope = remember(columnWidths, rowModifier, cellContentAlignment, selectionModel) {
        GridScope(columnWidths, rowModifier, cellContentAlignment, selectionModel)
    }
    Column(modifier) {
        scope.content()
    }
}

/**
 * A single grid row outside a [SimpleGrid], e.g. to line up with rows of the same column widths.
 */
@Composable
fun SimpleGridRow(
    modifier: Modifier = Modifier,
    columnWidths: List<Dp>,
    cellContentAlignment: (Int) -> Alignment = { Alignment.CenterStart },
    content: @Composable GridScope.GridRowScope.() -> Unit,
) {
    val scope = remember(columnWidths, cellContentAlignment) {
        GridScope(columnWidths, Modifier, cellContentAlignment, null)
    }
    scope.row(0, modifier, content)
}

/**
 * A [SimpleGridRow] of column headings.
 */
@Composable
fun SimpleGridHeaderRow(
    modifier: Modifier = Modifier,
    columnWidths: List<Dp>,
    cellContentAlignment: (Int) -> Alignment = { Alignment.CenterStart },
    content: @Composable GridScope.GridRowScope.() -> Unit,
) {
    ProvideTextStyle(LocalTextStyle.current.copy(fontWeight = FontWeight.SemiBold)) {
        SimpleGridRow(modifier, columnWidths, cellContentAlignment, content)
    }
}

@Composable
fun GridScope.GridRowScope.TextCell(index: Int, text: String) = cell(index) {
    Text(text, maxLines = 1, overflow = TextOverflow.Ellipsis)
}
