/*
 * Shows a list of pane titles beside the content of the selected pane, with the selection held by
 * the caller. Panes turns the caller's selectedPane into an index for a selection model, and turns
 * a picked index back into a descriptor passed to setSelectedPane. The list reports a pick and the
 * caller then supplies the new selectedPane. ThreePanelScaffold lays out the list, a divider and
 * the content side by side.
 */
package ixlavik.ui.widgets

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.Divider
import androidx.compose.material.SnackbarHost
import androidx.compose.material.SnackbarHostState
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import compose.utils.focusWhenClicked
import compose.utils.highlightOnHover
import compose.widgets.LazyColumnExt
import compose.widgets.unmodifiableSelectionModel
import ixlavik.ui.IxlavikTheme

@Composable
fun <P : PaneDescriptor> Panes(
    paneDescriptors: List<P>,
    paneDescriptorsListModifier: Modifier,
    paneContent: @Composable (P) -> Unit,
    selectedPane: P,
    setSelectedPane: (P) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Keyed on selectedPane, so the model is rebuilt with a fresh index after each change; a pane
    // missing from the list gives indexOf's -1.
    val selection = remember(selectedPane) {
        unmodifiableSelectionModel(
            paneDescriptors.indexOf(selectedPane),
            { newIndex ->
                setSelectedPane(paneDescriptors[newIndex])
                true
            },
            paneDescriptors.indices,
        )
    }
    // Keeps each pane's saveable state while switching between panes
    val paneStateHolder = rememberSaveableStateHolder()
    ThreePanelScaffold(
        modifier,
        {
            LazyColumnExt(
                modifier = paneDescriptorsListModifier.focusWhenClicked(),
                selectionModel = selection,
            ) {
                items(paneDescriptors) { descriptor ->
                    PaneDescriptorsListItem(descriptor)
                }
            }
        },
        {
            // Saved state is keyed by the descriptor itself, so switching away and back restores
            // that pane's state, and descriptors that are equal share one state.
            paneStateHolder.SaveableStateProvider(selectedPane) {
                paneContent(selectedPane)
            }
        }
    )
}

@Composable
private fun PaneDescriptorsListItem(descriptor: PaneDescriptor) {
    Row(
        modifier = Modifier
            .highlightOnHover()
            .fillMaxWidth()
            .padding(IxlavikTheme.spacing.edgeMargins),
        horizontalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.xxsmall),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null icon leaves only the title in the row.
        descriptor.icon?.invoke(Modifier.size(20.dp))
        Text(text = descriptor.title)
    }
}

/**
 * A pane that [Panes] lists by its [title] and [icon].
 */
interface PaneDescriptor {
    val title: String
    val icon: (@Composable (Modifier) -> Unit)?
}

/**
 * The [start] panel, a divider and the [end] panel filling the rest of the width, with the
 * snackbars of [snackbarHost] shown over them.
 */
@Composable
fun ThreePanelScaffold(
    modifier: Modifier = Modifier,
    start: @Composable () -> Unit,
    end: @Composable () -> Unit,
    snackbarHost: SnackbarHostState? = null,
) {
    Box(modifier) {
        Row(Modifier.fillMaxSize()) {
            // widthIn only caps the start panel at 350dp; narrower content keeps its own width.
            Box(Modifier.widthIn(max = 350.dp).fillMaxHeight()) { start() }
            Divider(Modifier.fillMaxHeight().width(1.dp))
            // weight(1f) gives the end panel all width left after the start panel and the divider.
            Box(Modifier.weight(1f).fillMaxHeight()) { end() }
        }
        // Placed after the Row so snackbars draw over both panels; Panes passes no host, so it
        // shows none.
        snackbarHost?.let { SnackbarHost(it, Modifier.align(Alignment.BottomCenter)) }
    }
}
