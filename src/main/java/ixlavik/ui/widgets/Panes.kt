package ixlavik.ui.widgets

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.items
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
    // Rebuilt whenever selectedPane changes, so the model's selected index follows the caller's
    // state rather than holding its own.
    val selection = remember(selectedPane) {
        unmodifiableSelectionModel(
            paneDescriptors.indexOf(selectedPane),
            { newIndex ->
                setSelectedPane(paneDescriptors[newIndex])
                // Accepts every index change; the actual selection only moves once the caller
                // passes the new pane back in.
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
            // Keying by selectedPane gives each pane its own saved state, so a pane's
            // rememberSaveable values come back when it is selected again. The key must be usable
            // as a saveable key, so descriptors should stay stable across recompositions.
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
        // Panes without an icon show only their title.
        descriptor.icon?.invoke(Modifier.size(20.dp))
        Text(text = descriptor.title)
    }
}
