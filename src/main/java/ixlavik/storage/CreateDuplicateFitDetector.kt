/*
 * Builds a DuplicateFitDetector from a FitsContext's stored fits and exposes it to Compose as
 * state that holds null until the first build finishes.
 */
@file:JvmName("DuplicateFitDetectorKt")

package ixlavik.storage

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.produceState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ixlavik.FitsContext

@Composable
fun produceDuplicateFitDetector(fitsContext: FitsContext): State<DuplicateFitDetector?> {
    val handlesKey = fitsContext.handlesKey
    // Keyed on handlesKey, so the detector is rebuilt whenever that key changes.
    return produceState<DuplicateFitDetector?>(null, handlesKey) {
        value = createDuplicateFitDetector(fitsContext)
    }
}

suspend fun createDuplicateFitDetector(fitsContext: FitsContext): DuplicateFitDetector {
    // Handles with no stored fit are skipped, and the grouping runs on the Default dispatcher.
    val fits = fitsContext.handles.mapNotNull { fitHandle -> fitHandle.storedFit }
    return withContext(Dispatchers.Default) {
        DuplicateFitDetector(fits.groupBy {Pair(it.shipTypeId, it.name)})
    }
}
