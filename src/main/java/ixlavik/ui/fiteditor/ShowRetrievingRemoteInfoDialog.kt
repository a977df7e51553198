/*
 * Shows the retrieving dialog only if this coroutine is still running after 200 ms, then keeps it
 * visible until a cancel signal arrives.
 */
package ixlavik.ui.fiteditor

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay
import kotlinx.coroutines.channels.Channel

internal suspend fun showRetrievingRemoteInfoDialog(
    cancelRetrievingRemoteInfoChannel: Channel<Unit>,
    showRetrievingRemoteInfoDialog: MutableState<Boolean>,
) {
    delay(200)
    showRetrievingRemoteInfoDialog.value = true
    try {
        cancelRetrievingRemoteInfoChannel.receive()
    } finally {
        showRetrievingRemoteInfoDialog.value = false
    }
}
