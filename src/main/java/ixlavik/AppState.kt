package ixlavik

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import eve.data.EveData
import kotlinx.coroutines.Deferred

/**
 * The state of the application as it starts up.
 */
@Stable
class AppState {
    /**
     * Startup moves through these in order: Initializing, WarmingUp, then Initialized. Failed can
     * replace any of them.
     */
    sealed interface Status {
        class Initializing(val message: String) : Status
        data object WarmingUp : Status
        data object Initialized : Status
        class Failed(val message: String) : Status
    }

    var status: Status by mutableStateOf(Status.Initializing("Loading EVE data…"))
        private set

    /**
     * Waits for the game data, then creates the context; a failure is shown with its message.
     */
    suspend fun initialize(eveDataLoading: Deferred<EveData>) {
        try {
            val eveData = eveDataLoading.await()
            status = Status.Initializing("Loading fits…")
            IxlavikContext.init(eveData)
            // Each status is set before its step runs, so the UI names the work in progress.
            status = Status.WarmingUp
            IxlavikContext.warmUp()
            status = Status.Initialized
        } catch (e: Exception) {
            // Any exception, from loading or from either step, ends startup as Failed with the
            // exception's message.
            e.printStackTrace()
            status = Status.Failed("Loading failed:\n${e.message}")
        }
    }
}
