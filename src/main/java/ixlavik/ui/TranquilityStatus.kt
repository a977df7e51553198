package ixlavik.ui

import androidx.compose.runtime.ProduceStateScope
import eve.esi.Esi
import eve.esi.models.GetStatusOk

/**
 * Asks the game server for its status and sets it, or the failure, as the producer's value.
 */
fun fetchTranquilityStatus(producerScope: ProduceStateScope<Result<GetStatusOk>?>) {
    // Any exception from the request becomes a failed Result instead of propagating; runCatching
    // catches cancellation too.
    producerScope.value = runCatching { Esi.getStatus() }
}
