/*
 * Sends one Unit on the channel, suspending until the channel accepts it.
 */
package ixlavik.ui.fiteditor

import kotlinx.coroutines.channels.Channel

internal suspend fun sendCancelRetrievingSignal(cancelRetrievingRemoteInfoChannel: Channel<Unit>) {
    cancelRetrievingRemoteInfoChannel.send(Unit)
}
