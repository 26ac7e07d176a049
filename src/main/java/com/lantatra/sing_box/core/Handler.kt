/*
 * Relays a command client's callbacks to a CommandSession, but only while the session reports the
 * generation given at construction as current. Callbacks from an older connection are dropped. A
 * disconnect also signals the closed channel whatever the generation, so whoever waits on it
 * learns the link ended.
 */
package com.lantatra.sing_box.core

import io.nekohasekai.libbox.CommandClientHandler
import io.nekohasekai.libbox.ConnectionEvents
import io.nekohasekai.libbox.LogIterator
import io.nekohasekai.libbox.OutboundGroupItemIterator
import io.nekohasekai.libbox.OutboundGroupIterator
import io.nekohasekai.libbox.StatusMessage
import io.nekohasekai.libbox.StringIterator

import kotlinx.coroutines.channels.Channel

import unnamed.LibboxIterators

/**
 * A command client's handler: forwards each callback to the session while its link is current,
 * and signals closed when the link closes.
 */
class Handler(
    private val session: CommandSession,
    private val generation: Long,
    private val closed: Channel<Unit>,
) : CommandClientHandler {
    /**
     * Checked on every callback, so a session that has moved to a new generation ignores a late
     * callback from the old client.
     */
    private inline fun forward(block: CommandSession.() -> Unit) {
        if (session.isCurrent(generation)) session.block()
    }

    override fun connected() = forward { onConnected() }

    override fun disconnected(message: String?) {
        // A null message is passed on as an empty string.
        forward { onMessage(message.orEmpty()) }
        // trySend does not suspend inside the callback, and the signal is sent even for a stale
        // generation.
        closed.trySend(Unit)
    }

    override fun serviceStarted() = forward { onStarted() }

    override fun writeStatus(message: StatusMessage) = forward { onStatus(message) }

    override fun writeLogs(logs: LogIterator) = forward { onLogs(logs) }

    override fun writeGroups(groups: OutboundGroupIterator) = forward { onOutboundGroups(groups) }

    override fun writeOutbounds(outbounds: OutboundGroupItemIterator) = forward { onGroupItems(outbounds) }

    override fun initializeClashMode(modes: StringIterator, current: String) =
        forward { onSelectionChanged(LibboxIterators.toList(modes), current) }

    override fun updateClashMode(index: Int) = forward { onModeChanged(index) }

    override fun writeConnectionEvents(events: ConnectionEvents) = forward { onConnectionEvents(events) }
}
