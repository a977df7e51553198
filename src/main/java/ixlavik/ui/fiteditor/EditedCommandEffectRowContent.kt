/*
 * Shows a selector row for picking a commanding fit as a remote effect, wrapping the current fit's
 * commanding-fit suggestions as Fit selections.
 */
package ixlavik.ui.fiteditor

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import compose.widgets.GridScope

import ixlavik.utils.AutoSuggest

object EditedCommandEffectRowContent : EditedRemoteEffectRow<RemoteEffectSelection.Fit> {

    @Composable
    override fun content(
            scope: GridScope.GridRowScope,
            onRemoteEffectSelected: (RemoteEffectSelection.Fit) -> Unit,
            onEditingCancelled: () -> Unit
    ) {
        val commandingFits = rememberCommandingFitsAutoSuggest(LocalFit.current)
        // Rebuilt only when commandingFits changes; a null suggestion result passes through as
        // null, not an empty list.
        val fitsAutoSuggest = remember(commandingFits) {
            AutoSuggest { query -> commandingFits(query)?.map { RemoteEffectSelection.Fit(it) } }
        }

        scope.RemoteEffectSelectorRow(
                "Command fit name",
                fitsAutoSuggest,
                onRemoteEffectSelected,
                onEditingCancelled
        )
    }
}
