/*
 * Bundles everything a clipboard paste needs into a no-argument callback, so a UI element can
 * start the paste without capturing these values itself.
 */
package ixlavik.ui.tournaments

import androidx.compose.material.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipboardManager
import kotlinx.coroutines.CoroutineScope
import ixlavik.tournaments.Composition
import ixlavik.tournaments.Tournament

internal class PasteCompositionFromClipboardAction(
	private val coroutineScope: CoroutineScope,
	private val clipboardManager: ClipboardManager,
	private val snackbarHost: SnackbarHostState,
	private val tournament: Tournament,
	private val onShowComposition: (Composition) -> Unit,
	private val newlyCreatedComposition: MutableState<Composition?>
) : () -> Unit {
	/**
	 * Each call forwards all six stored values, in constructor order, to
	 * pasteCompositionFromClipboard, which receives the coroutine scope and the state that holds a
	 * newly created composition.
	 */
	override fun invoke() = pasteCompositionFromClipboard(
		coroutineScope,
		clipboardManager,
		snackbarHost,
		tournament,
		onShowComposition,
		newlyCreatedComposition
	)
}
