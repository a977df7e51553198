/*
 * Reports how many imported fits were new and how many already existed.
 */
package ixlavik.ui.tournaments

import androidx.compose.material.SnackbarHostState
import kotlin.jvm.internal.Ref

internal suspend fun showImportSummary(
	snackbarHost: SnackbarHostState,
	newFits: Ref.IntRef,
	existingFits: Ref.IntRef
) {
	// IntRef prints its element, so counts 3 and 2 read "Imported 3 new fits and used 2 existing
	// ones".
	snackbarHost.showSnackbar("Imported $newFits new fits and used $existingFits existing ones")
}
