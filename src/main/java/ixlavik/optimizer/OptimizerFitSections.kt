package ixlavik.optimizer

import androidx.compose.runtime.Composable
import compose.widgets.GridScope
import ixlavik.fitting.Implant
import ixlavik.fitting.RemoteEffect

/**
 * The rows of the fit's implants, under a title, from [firstRowIndex]; returns the number of rows.
 */
@Composable
internal fun ImplantSection(grid: GridScope, firstRowIndex: Int, implants: List<Implant>): Int =
    Section(grid, firstRowIndex, "Implants", implants) { implant ->
        cell(1) { ImplantRowIcon(implant)(this) }
        cell(2) { ImplantRowNameCell(implant)(this) }
    }

/**
 * The rows of the command effects on the fit, under a title; returns the number of rows.
 */
@Composable
internal fun CommandEffectsSection(grid: GridScope, firstRowIndex: Int, commandEffects: List<RemoteEffect>): Int =
    Section(grid, firstRowIndex, "Command Effects", commandEffects) { commandEffect ->
        cell(1) { CommandEffectRowIcon(commandEffect)(this) }
        cell(2) { CommandEffectRowName(commandEffect)(this) }
    }

/**
 * A title row and a row for each item; nothing when there are no items.
 */
@Composable
internal fun <T> Section(
    grid: GridScope,
    firstRowIndex: Int,
    title: String,
    items: List<T>,
    itemRow: @Composable GridScope.GridRowScope.(T) -> Unit,
): Int {
    // No items means no title row and no rows used, so the caller's counter does not move.
    if (items.isEmpty()) return 0
    // The title spans all three grid columns.
    grid.row(firstRowIndex) { cell(0, colSpan = 3) { SectionTitleCell(title)(this) } }
    // Item rows follow the title: with a first row index of 4 and two items, rows 4, 5 and 6 are
    // used.
    items.forEachIndexed { index, item -> grid.row(firstRowIndex + 1 + index) { itemRow(item) } }
    // Counts the title row as well as the item rows.
    return items.size + 1
}
