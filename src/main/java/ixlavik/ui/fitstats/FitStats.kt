/*
 * Builds a vertically scrollable panel of statistics for one fit, grouped into titled sections
 * laid out top to bottom. Each section draws its title between two faint horizontal rules and
 * indents its content below. The damage and repair sections are shown or hidden with animation,
 * depending on the fit's totals and on whether the ship type counts as logistics. `StatsTable`
 * lays out an array of `Stat` values in rows with a fixed column count, attaching a tooltip table
 * to each cell that has detail values.
 */
package ixlavik.ui.fitstats

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.LocalContentColor
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import compose.utils.EasyTooltipPlacement
import compose.utils.equalRoomCentered
import compose.widgets.ContentWithScrollbar

import eve.data.ShipType

import ixlavik.IxlavikContext
import ixlavik.fitting.Fit
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.fiteditor.ValueWithDescriptionTable
import compose.utils.tooltip
import ixlavik.utils.AttractAttentionOnValueChange
import ixlavik.utils.DpOffsetY

/**
 * Public entry point that passes its arguments straight to the private implementation.
 */
@Composable
fun FitStats(
    fit: Fit,
    modifier: Modifier = Modifier,
) {
    FitStatsImpl(
        fit = fit,
        modifier = modifier,
    )
}

@Composable
private fun FitStatsImpl(
    fit: Fit,
    modifier: Modifier,
) {
    // `scrollState` is not declared in this function, so it comes from the receiver scope of this
    // content lambda, which ties the scrollbar to the column's scrolling.
    ContentWithScrollbar(
        modifier = modifier,
    ) {
        Column(
            modifier = Modifier
                .verticalScroll(scrollState)
                .padding(
                    vertical = IxlavikTheme.spacing.larger,
                ),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Every section except the last one ("Misc") gets this bottom gap, so no extra space
            // follows the final section.
            val sectionModifier = Modifier.padding(
                bottom = IxlavikTheme.spacing.xxlarge,
            )

            StatsSection(
                modifier = sectionModifier,
                title = "Fitting",
            ) {
                fittingStats(
                    fit = fit,
                )
            }

            StatsSection(
                modifier = sectionModifier,
                title = "Defenses",
            ) {
                DefenseStats(
                    fit = fit,
                )
            }

            val totalDps = fit.firepower.totalDps
            val totalReps = fit.remoteRepairs.total

            // This is computed on each recomposition and may walk market group ancestry.
            val isLogistics = fit.ship.type.isLogistics

            // The damage section hides only for a logistics ship with no DPS; for example, a
            // non-logistics ship with 0.0 DPS still shows it.
            AnimatedVisibility(
                visible = totalDps > 0.0 || !isLogistics,
            ) {
                dpsStats(
                    modifier = sectionModifier,
                    fit = fit,
                )
            }

            // This is the mirror rule of the damage section: repairs hide only when the total is
            // 0.0 and the ship is not logistics.
            AnimatedVisibility(
                visible = totalReps > 0.0 || isLogistics,
            ) {
                repairStats(
                    modifier = sectionModifier,
                    fit = fit,
                )
            }

            StatsSection(
                modifier = sectionModifier,
                title = "Mobility",
            ) {
                mobilityStats(
                    fit = fit,
                )
            }

            StatsSection(
                modifier = sectionModifier,
                title = "Targeting",
            ) {
                targetingStats(
                    fit = fit,
                )
            }

            StatsSection(
                title = "Misc",
            ) {
                MiscStats(
                    fit = fit,
                )
            }
        }
    }
}

/**
 * Draws a single line across the full width of the box at half its height, using the current
 * content color at 20% alpha. The box has no height of its own, so its parent's layout decides
 * where the line sits.
 */
@Composable
private fun HorizontalLine(
    modifier: Modifier,
) {
    val lineColor = LocalContentColor.current.copy(alpha = 0.2f)

    // Keyed on the color, so the same draw lambda is reused across recompositions until the
    // content color changes.
    val drawLine = remember(lineColor) {
        { drawScope: DrawScope ->
            drawScope.drawLine(
                color = lineColor,
                start = Offset(x = 0f, y = drawScope.size.height / 2),
                end = Offset(x = drawScope.size.width, y = drawScope.size.height / 2),
            )
        }
    }

    Box(
        modifier = modifier.drawBehind(drawLine),
    )
}

/**
 * Lays out a short rule as wide as the edge margin, then the title, then a rule that stretches
 * over the rest of the row. All three are vertically centred.
 */
@Composable
private fun TitleWithLine(
    text: String,
    modifier: Modifier,
) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(
            space = IxlavikTheme.spacing.xsmall,
        ),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        HorizontalLine(
            modifier = Modifier.width(
                width = IxlavikTheme.spacing.horizontalEdgeMargin,
            ),
        )

        Text(
            text = text,
            style = IxlavikTheme.textStyles.mediumHeading,
        )

        // A `Row` measures children without weights using the width still left, so this rule takes
        // whatever space remains after the first rule and the title.
        HorizontalLine(
            modifier = Modifier.fillMaxWidth(
                fraction = 1f,
            ),
        )
    }
}

/**
 * Stacks the title row over the content, spaced by the medium spacing. The content is indented on
 * both sides by the edge margin, the same width as the title's leading rule.
 */
@Composable
internal fun StatsSection(
    title: String,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(
            space = IxlavikTheme.spacing.medium,
        ),
        horizontalAlignment = Alignment.Start,
    ) {
        TitleWithLine(
            text = title,
            modifier = Modifier.fillMaxWidth(),
        )

        Box(
            modifier = Modifier.padding(
                horizontal = IxlavikTheme.spacing.horizontalEdgeMargin,
            ),
            contentAlignment = Alignment.TopStart,
        ) {
            content()
        }
    }
}

/**
 * Splits `stats` into consecutive rows of at most `columns` items, keeping array order. The last
 * row may be shorter and is still centred by the arrangement.
 */
@Composable
fun StatsTable(
    columns: Int,
    stats: Array<Stat>,
) {
    val statsList = stats.asList()
    // Ceiling division: 7 stats in 3 columns gives (7 + 2) / 3 = 3 rows. `columns` must be
    // positive, because zero divides by zero here.
    val maxRows = (statsList.size + columns - 1) / columns

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Row 2 of 7 stats in 3 columns takes indices 6 up to min(9, 7) = 7, so it holds a single
        // stat.
        repeat(maxRows) { row ->
            val statsInRow = statsList.subList(
                fromIndex = columns * row,
                toIndex = (columns * (row + 1)).coerceAtMost(statsList.size),
            )

            // Adds 8 dp between rows and nothing below the last row.
            Row(
                modifier = Modifier
                    .padding(
                        bottom = if (row < maxRows - 1) 8.dp else 0.dp,
                    )
                    .fillMaxWidth(),
                horizontalArrangement = Arrangement.equalRoomCentered,
                verticalAlignment = Alignment.Top,
            ) {
                statsInRow.forEach { stat ->
                    Column(
                        modifier = Modifier.tooltip(
                            placement = EasyTooltipPlacement.ElementBottomCenter(
                                margin = DpOffsetY(
                                    y = IxlavikTheme.spacing.xxsmall,
                                ),
                            ),
                            content = if (stat.tooltipValues.isEmpty()) {
                                null
                            } else {
                                {
                                    ValueWithDescriptionTable(
                                        values = stat.tooltipValues,
                                    )
                                }
                            },
                        ),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text(
                            text = stat.label,
                            textAlign = TextAlign.Center,
                            style = IxlavikTheme.textStyles.caption,
                        )

                        // When tooltip values exist, the compared value is a list of the displayed
                        // value followed by every tooltip value. A change in any detail therefore
                        // counts as a change, even if the shown text stays the same.
                        AttractAttentionOnValueChange(
                            value = if (stat.tooltipValues.isEmpty()) {
                                stat.value
                            } else {
                                buildList {
                                    add(stat.value)
                                    stat.tooltipValues.forEach { add(it.value) }
                                }
                            },
                        ) {
                            Text(
                                text = stat.value,
                                textAlign = TextAlign.Center,
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Returns true if the ship's market group lies under the logistics, logistics frigate or force
 * auxiliary groups. When there is no market group, or none of those matches, it falls back to the
 * name list below.
 */
private val ShipType.isLogistics: Boolean
    get() {
        with(IxlavikContext.eveData.marketGroups) {
            // A ship type with a null market group skips the ancestry checks and is decided by
            // name alone.
            marketGroup?.let { group ->
                val isLogistics =
                    isAncestorOf(logistics, group) ||
                    isAncestorOf(logisticsFrigates, group) ||
                    isAncestorOf(forceAuxiliaries, group)

                if (isLogistics) {
                    return true
                }
            }
        }

        // Fall back to a fixed list of ship names
        return when (name) {
            "Osprey",
            "Scythe",
            "Navitas",
            "Burst",
            "Inquisitor",
            "Augoror",
            "Bantam",
            "Exequror" -> true

            else -> false
        }
    }
