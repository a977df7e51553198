/*
 * Shows a graphs window while the window manager reports it open, and supplies the shared pieces
 * that graph panes are built from: a scaffold that stacks a graph above a parameter editor, an
 * editable list of colored graph sources, and a themed line graph wrapper. The window state's
 * initial fit handle flows into each pane. There rememberSaveableListOfGraphSources turns it into
 * a GraphFit in a saved list, and GraphSourceList edits that same list in place. Colors come from
 * a fixed four-entry palette chosen by theme lightness, and a palette color is offered again only
 * once no source holds it. The window content clears the initial fit right after the panes receive
 * it, so each handle is added once.
 */
package ixlavik.ui.graphs

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.LocalContentColor
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowPosition

import compose.widgets.FunctionLineGraph
import compose.widgets.GraphLine
import compose.widgets.GridScope
import compose.widgets.LineStyle
import compose.widgets.SimpleGrid
import compose.widgets.SingleItemSelectionModel
import compose.widgets.defaultGraphProperties
import compose.widgets.moveSelectionWithKeys
import compose.widgets.rememberSingleItemSelectionModel

import kotlinx.coroutines.launch

import ixlavik.FitHandle
import ixlavik.LocalIxlavikWindowManager
import ixlavik.IxlavikContext
import ixlavik.IxlavikWindow
import ixlavik.rememberWindowStateAndUpdateSettings
import ixlavik.ui.LocalFitOpener
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.fiteditor.SlotContextAction
import ixlavik.ui.fiteditor.openFit
import ixlavik.ui.widgets.Panes
import ixlavik.ui.widgets.Selector
import ixlavik.ui.widgets.SlotRow
import ixlavik.utils.AutoSuggest
import ixlavik.utils.darker
import ixlavik.utils.lighter

/**
 * Fallback size passed to rememberWindowStateAndUpdateSettings when the saved window settings give
 * none.
 */
private val GraphsWindowDefaultSize = DpSize(1300.dp, 900.dp)

private val GraphsPanesListWidth = 240.dp

const val DefaultLineSamplingStep = 2f

/**
 * Minimum height of the source grid, so an empty list still shows an area that can be clicked.
 */
private val GraphSourceListHeight = 100.dp

/**
 * Composes the window only while the state is Open; any other state returns early, so closing
 * removes the window from composition altogether.
 */
@Composable
fun GraphsWindow() {
    val windowManager = LocalIxlavikWindowManager.current

    val graphsWindowState = windowManager.graphsWindowState
    if (graphsWindowState !is GraphsWindowState.Open) return

    IxlavikWindow(
        onCloseRequest = windowManager::closeGraphsWindow,
        state = rememberWindowStateAndUpdateSettings(
            graphsWindowState.windowSettings,
            defaultPosition = { WindowPosition.PlatformDefault },
            defaultSize = { GraphsWindowDefaultSize }
        ),
        title = "Graphs"
    ) {
        GraphsWindowContent(graphsWindowState, modifier = Modifier.fillMaxSize())

        // Keyed on the state object and the window, so each new Open state (for example, a new
        // request to show a fit) brings the existing window to the front.
        LaunchedEffect(graphsWindowState, window) {
            window.toFront()
        }
    }
}

/**
 * Lays out the panes, passing the initial fit to each pane's content.
 */
@Composable
private fun GraphsWindowContent(
    graphsWindowState: GraphsWindowState.Open,
    modifier: Modifier
) {
    // The selected pane is read from and written to graphsWindowState.pane, so the state holds the
    // choice rather than local composition.
    Panes(
        paneDescriptors = GraphsWindowPane.entries,
        paneDescriptorsListModifier = Modifier.width(GraphsPanesListWidth),
        paneContent = { it.content(graphsWindowState.initialDisplayedFit) },
        selectedPane = graphsWindowState.pane,
        setSelectedPane = { graphsWindowState.pane = it },
        modifier = modifier
    )

    // Runs after the panes have received initialDisplayedFit in this composition; nulling it makes
    // later compositions pass null, and the source list's effect returns early on null while the
    // already added fit stays in its saved list.
    LaunchedEffect(graphsWindowState.initialDisplayedFit) {
        graphsWindowState.initialDisplayedFit = null
    }
}

/**
 * The graph gets weight 1f and takes all height left over; the parameter editor is sized to its
 * minimum intrinsic height below it.
 */
@Composable
fun GraphPaneScaffold(
    graph: @Composable (Modifier) -> Unit,
    paramsEditor: @Composable (Modifier) -> Unit
) {
    Column(
        modifier = Modifier.fillMaxSize().padding(IxlavikTheme.spacing.edgeMargins),
        verticalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.xxxlarge),
        horizontalAlignment = Alignment.Start
    ) {
        graph(Modifier.fillMaxWidth().weight(1f))

        paramsEditor(Modifier.fillMaxWidth().height(IntrinsicSize.Min))
    }
}

// The colors given to graph sources, depending on whether the theme is light or dark
@Composable
private fun rememberGraphSourceColors(): List<Color> {
    val isLightTheme = IxlavikTheme.colors.base().isLight

    // Remembered per theme lightness, so the palette is rebuilt only when the theme flips between
    // light and dark.
    return remember(isLightTheme) {
        if (isLightTheme) {
            listOf(Color.Blue.lighter(factor = 0.5f), Color.Red.lighter(factor = 0.1f), Color.Green.darker(factor = 0.15f), Color.Magenta.darker(factor = 0f))
        } else {
            listOf(Color.Blue.lighter(factor = 0.25f), Color.Red.darker(factor = 0.15f), Color.Green.darker(factor = 0.2f), Color.Magenta.darker(factor = 0.15f))
        }
    }
}

/**
 * Returns the first palette color that no source uses, or null when all four are taken; with blue
 * and green in use it returns red. Colors are compared by equality, so sources keeping colors from
 * the other theme's palette don't block any entry.
 */
@Composable
fun nextGraphSourceColor(sources: List<GraphSource>): Color? {
    val allColors = rememberGraphSourceColors()
    val usedColors = sources.mapTo(mutableSetOf(), GraphSource::color)

    return allColors.firstOrNull { color -> color !in usedColors }
}

/**
 * The stroke width of 2.dp is converted to pixels with the receiver density.
 */
fun Density.defaultLineStyle(color: Color) = LineStyle(color = color, stroke = defaultLineStroke())

fun Density.defaultLineStroke() = Stroke(width = 2.dp.toPx())

/**
 * Holds the graph sources of one pane across recompositions and saved state, and adds
 * initialFitHandle as a GraphFit when it isn't already present.
 */
@Composable
fun <T : GraphSource> rememberSaveableListOfGraphSources(
    initialFitHandle: FitHandle? = null,
    counterpartCount: Int = 1,
): SnapshotStateList<T> {
    val sources = rememberSaveable { mutableStateListOf<T>() }

    // Remove the sources whose fits have been deleted
    sources.removeIf { source -> (source as? GraphFit)?.fitHandle?.isDeleted == true }

    // Computed during composition and captured by the effect below, which adds the new source with
    // this color.
    val nextSourceColor = nextGraphSourceColor(sources)

    // Re-runs whenever the initial handle or the counterpart count changes.
    LaunchedEffect(initialFitHandle, counterpartCount) {
        val newFitHandle = initialFitHandle ?: return@LaunchedEffect

        // Only the static type changes here; entries are still tested with as?, so sources that
        // aren't GraphFit are skipped by the duplicate check.
        @Suppress("UNCHECKED_CAST")
        val mutableSourceFits = sources as MutableList<GraphFit>

        // A handle already shown is ignored, and so is a deleted fit.
        if (mutableSourceFits.all { (it as? GraphFit)?.fitHandle != newFitHandle } && !newFitHandle.isDeleted) {
            // With several counterparts, the last source is replaced rather than a new one added
            val atMaxSources = counterpartCount > 1 && mutableSourceFits.isNotEmpty()

            // Example: with counterpartCount 1 and blue and red in use, a new GraphFit with green
            // is appended. With all four colors in use, nextSourceColor is null, so the last
            // source is removed and its color reused. With counterpartCount 2 and one source
            // already present, that source is replaced.
            val newSource = when {
                nextSourceColor != null && !atMaxSources -> GraphFit(
                    color = nextSourceColor,
                    fitHandle = newFitHandle,
                    fit = IxlavikContext.fits.engineFitOf(newFitHandle)
                )

                else -> {
                    GraphFit(
                        color = mutableSourceFits.removeLast().color,
                        fitHandle = newFitHandle,
                        fit = IxlavikContext.fits.engineFitOf(newFitHandle)
                    )
                }
            }

            // After a replacement the new source takes the last position, where the removed one
            // was.
            mutableSourceFits.add(newSource)
        }
    }

    return sources
}

/**
 * A source list with no info columns; the same list is passed as both sources and mutableSources,
 * which GraphSourceList requires.
 */
@Composable
fun GraphFitsList(
    fits: MutableList<GraphFit>,
    title: String = "Fits",
    modifier: Modifier = Modifier
) {
    val nextColor = nextGraphSourceColor(fits)

    GraphSourceList(
        title = title,
        sources = fits,
        mutableSources = fits,
        infoColumnWidths = emptyList(),
        infoCells = { _, _ -> },
        nextColor = nextColor,
        modifier = modifier
    )
}

/**
 * Shows one row per source and, while a palette color is free, an extra row for adding a fit.
 * Edits are written through mutableSources, which must be the list being displayed.
 */
@Composable
fun <T : GraphSource> GraphSourceList(
    title: String,
    sources: List<T>,
    mutableSources: MutableList<in GraphFit>,
    infoColumnWidths: List<Dp>,
    infoCells: @Composable GridScope.GridRowScope.(source: T, firstColumnIndex: Int) -> Unit,
    nextColor: Color?,
    modifier: Modifier
) {
    // The check uses ==, which for lists compares elements in order; a mismatch throws
    // IllegalStateException.
    check(sources == mutableSources) { "sources and mutableSources must be the same object" }

    // The width is limited to the default width plus the widths of the info columns
    Column(
        modifier = Modifier.widthIn(
            max = DefaultGraphSourceListWidth + infoColumnWidths.fold(0.dp) { acc, cur -> acc + cur }
        ).then(modifier),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(title, style = IxlavikTheme.textStyles.mediumHeading)
        Spacer(Modifier.height(IxlavikTheme.spacing.small))

        // Selection indices cover every source plus the add row when a color is free: 3 sources
        // with a free color give maxIndex 3, while an empty list with no free color gives -1.
        val selectionModel = rememberSingleItemSelectionModel(0, maxIndex = sources.lastIndex + if (nextColor != null) 1 else 0)

        // Column 0 is the color tag and column 1 the name with unspecified width; the info columns
        // follow from index 2, which matches the firstColumnIndex passed to infoCells.
        val colWidths = remember(infoColumnWidths) {
            listOf(GraphSourceListColorTagWidth, Dp.Unspecified) + infoColumnWidths
        }

        SimpleGrid(
            columnWidths = colWidths,
            selectionModel = selectionModel,
            modifier = Modifier.heightIn(min = GraphSourceListHeight)
                .fillMaxHeight()
                .background(IxlavikTheme.colors.interactiveBackground())
                .moveSelectionWithKeys(selectionModel),
            rowModifier = Modifier.height(GraphSourceListRowHeight),
            cellContentAlignment = { Alignment.CenterStart }
        ) {
            // The row index equals the list index; the callback removes the entry at that index on
            // null and otherwise replaces it in place, keeping its position.
            sources.forEachIndexed { index, source ->
                inRow(index) {
                    GraphSourceRow(
                        source = source,
                        infoColumnsCount = infoColumnWidths.size,
                        infoCells = infoCells,
                        selectionModel = selectionModel,
                        onSourceChanged = { newFit ->
                            if (newFit == null) {
                                mutableSources.removeAt(index)
                            } else {
                                mutableSources[index] = newFit
                            }
                        }
                    )
                }
            }

            // Placed at index sources.size, right after the last source, which matches the extra
            // index in the selection model.
            if (nextColor != null) {
                inRow(sources.size) {
                    AddGraphSourceRow(
                        color = nextColor,
                        infoColumnsCount = infoColumnWidths.size,
                        onSourceAdded = { fit -> mutableSources += fit }
                    )
                }
            }
        }
    }
}

/**
 * A source row with context actions to open or clear the fit. Editing it picks a replacement fit
 * that keeps the row's color.
 */
@Composable
private fun <T : GraphSource> GridScope.GraphSourceRow(
    source: T,
    infoColumnsCount: Int,
    infoCells: @Composable GridScope.GridRowScope.(source: T, firstColumnIndex: Int) -> Unit,
    selectionModel: SingleItemSelectionModel,
    onSourceChanged: (GraphFit?) -> Unit
) {
    val fitOpener = LocalFitOpener.current
    // Rebuilt when the callback or the source changes; a source that isn't a GraphFit gives the
    // open action a null handle.
    val actions = remember(onSourceChanged, source) {
        listOf(
            SlotContextAction.openFit(fitOpener, (source as? GraphFit)?.fitHandle),
            SlotContextAction.clear { onSourceChanged(null) }
        )
    }

    // editedContent receives onEditingCompleted and calls it both after a selection and on cancel,
    // so the row leaves edit mode either way.
    SlotRow(
        actions = actions,
        editedContent = { onEditingCompleted ->
            EditedGraphSourceRowContent(
                selectionModel = selectionModel,
                color = source.color,
                infoColumnsCount = infoColumnsCount,
                onSourceSelected = { newSource ->
                    onSourceChanged(newSource)
                    onEditingCompleted()
                },
                onEditingCancelled = onEditingCompleted
            )
        }
    ) {
        GraphSourceRowContent(
            source = source,
            infoCells = infoCells
        )
    }
}

/**
 * Draws the color tag in column 0: a 20dp square with 15% rounded corners and a 1dp black border.
 */
@Composable
private fun GridScope.GridRowScope.colorTagCell(color: Color) = cell(0, contentAlignment = Alignment.CenterStart) {
    val shape = RoundedCornerShape(15)

    Box(
        modifier = Modifier.size(20.dp)
            .background(color, shape)
            .border(1.dp, Color.Black, shape)
    )
}

@Composable
private fun <T : GraphSource> GridScope.GridRowScope.GraphSourceRowContent(
    source: T,
    infoCells: @Composable (GridScope.GridRowScope.(source: T, firstColumnIndex: Int) -> Unit),
) {
    colorTagCell(source.color)
    cell(1, contentAlignment = Alignment.CenterStart) {
        Text(
            text = source.name,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
    // Info cells start at column 2, after the tag and name columns.
    infoCells(source, 2)
}

/**
 * The add row has no context actions and passes no selection model to the selector; a chosen fit
 * is appended through onSourceAdded.
 */
@Composable
private fun GridScope.AddGraphSourceRow(
    color: Color,
    infoColumnsCount: Int,
    onSourceAdded: (GraphFit) -> Unit
) {
    SlotRow(
        actions = emptyList(),
        editedContent = { onEditingCompleted ->
            EditedGraphSourceRowContent(
                selectionModel = null,
                color = color,
                infoColumnsCount = infoColumnsCount,
                onSourceSelected = { newFit ->
                    onSourceAdded(newFit)
                    onEditingCompleted()
                },
                onEditingCancelled = onEditingCompleted
            )
        }
    ) {
        AddGraphSourceRowContent(
            color = color,
            infoColumnsCount = infoColumnsCount
        )
    }
}

@Composable
private fun GridScope.GridRowScope.AddGraphSourceRowContent(
    color: Color,
    infoColumnsCount: Int
) {
    colorTagCell(color)
    // The second argument, infoColumnsCount + 1, is the number of columns from the name column
    // through the last info column.
    cell(1, infoColumnsCount + 1) {
        Text("Add fit")
    }
}

@Composable
private fun GridScope.GridRowScope.EditedGraphSourceRowContent(
    selectionModel: SingleItemSelectionModel?,
    color: Color,
    infoColumnsCount: Int,
    onSourceSelected: (GraphFit) -> Unit,
    onEditingCancelled: () -> Unit
) {
    colorTagCell(color)
    // The selector takes the same columns as the add row's label.
    cell(1, infoColumnsCount + 1) {
        GraphFitSelector(
            selectionModel = selectionModel,
            color = color,
            onSourceSelected = onSourceSelected,
            onEditingCancelled = onEditingCancelled
        )
    }
}

/**
 * A fit search field whose choice is wrapped into a GraphFit with the row's color.
 */
@Composable
private fun GraphFitSelector(
    selectionModel: SingleItemSelectionModel?,
    color: Color,
    onSourceSelected: (GraphFit) -> Unit,
    onEditingCancelled: () -> Unit
) {
    // Rebuilt when the fit handles key changes; a query returns queryFits' result, or every handle
    // when that result is null.
    val autoSuggest = remember(IxlavikContext.fits.handlesKey) {
        AutoSuggest { query: String -> IxlavikContext.queryFits(query) ?: IxlavikContext.fits.handles }
    }
    val coroutineScope = rememberCoroutineScope()

    // Swallowed key events move the list selection to the next row when a selection model is
    // given.
    Selector(
        onValueSelected = { fitHandle ->
            coroutineScope.launch {
                // Runs in a coroutine from rememberCoroutineScope, so the callback fires after the
                // selection event and is cancelled if the selector leaves composition first.
                onSourceSelected(
                    GraphFit(
                        color = color,
                        fitHandle = fitHandle,
                        fit = IxlavikContext.fits.engineFitOf(fitHandle)
                    )
                )
            }
        },
        onEditingCancelled = onEditingCancelled,
        autoSuggest = autoSuggest,
        optionContent = { fitHandle, _ ->
            FitRowOption(fitHandle)
        },
        anchorPadding = GraphFitSelectorAutoSuggestHorizontalAnchorPadding,
        labelText = "Fit or ship name",
        onSwallowedKeyEvent = { selectionModel?.selectNext() }
    )
}

private val GraphSourceListColorTagWidth = 30.dp
private val GraphSourceListRowHeight = 26.dp

/**
 * Base maximum width of a source list, before the info column widths are added.
 */
private val DefaultGraphSourceListWidth = 400.dp

/**
 * The start padding adds the edge margin, a small icon width and small spacing.
 */
private val GraphFitSelectorAutoSuggestHorizontalAnchorPadding = PaddingValues(
    start = IxlavikTheme.spacing.horizontalEdgeMargin + IxlavikTheme.sizes.eveTypeIconSmall + IxlavikTheme.spacing.small,
    end = IxlavikTheme.spacing.horizontalEdgeMargin
)

/**
 * A function line graph whose grid, axes and hover label take their colors from the current
 * content color and theme. Both axes use the given formatters, and the hover line's x label uses
 * xValueFormatter.
 */
@Composable
fun BasicGraph(
    modifier: Modifier,
    xRange: ClosedFloatingPointRange<Double>,
    yRange: ClosedFloatingPointRange<Double>,
    xValueFormatter: (Double) -> String,
    yValueFormatter: (Double) -> String,
    hoverLineYValueFormatter: ((line: GraphLine, x: Double, y: Double) -> String)? = { _, _, y -> yValueFormatter(y) },
    lines: List<GraphLine>
) {
    // The grid draws in this color at 15% alpha, and the axes and hover text draw in it as is.
    val contentColor = LocalContentColor.current

    FunctionLineGraph(
        modifier = modifier,
        xRange = xRange,
        yRange = yRange,
        properties = defaultGraphProperties.copy(
            gridStrokeColor = contentColor.copy(alpha = 0.15f),
            axisStrokeColor = contentColor,
            horizontalPadding = 80.dp,
            verticalPadding = 100.dp,
            horizontalAxisValueFormatter = xValueFormatter,
            verticalAxisValueFormatter = yValueFormatter,
            hoverLineProperties = defaultGraphProperties.hoverLineProperties.copy(
                textColor = contentColor,
                valueFormatter = xValueFormatter,
                hoverLineYValueFormatter = hoverLineYValueFormatter,
                backgroundColor = when {
                    // The hover label background follows the theme base, so that the
                    // content-coloured text on it stays readable: white on light themes, black on
                    // dark ones.
                    IxlavikTheme.colors.base().isLight -> Color.White
                    else -> Color.Black
                }
            )
        ),
        lines = lines
    )
}

/**
 * A pane showing a graph of a saved list of fits, with the fit list editor below it.
 */
@Composable
fun FitsGraphPane(
    initialFitHandle: FitHandle?,
    graph: @Composable (sources: List<GraphFit>, modifier: Modifier) -> Unit
) {
    // counterpartCount keeps its default of 1, so new initial fits are appended while a palette
    // color is free.
    val fits = rememberSaveableListOfGraphSources<GraphFit>(initialFitHandle = initialFitHandle)

    GraphPaneScaffold(
        graph = { modifier -> graph(fits, modifier) },
        paramsEditor = { modifier -> GraphFitsList(fits, modifier = modifier) }
    )
}
