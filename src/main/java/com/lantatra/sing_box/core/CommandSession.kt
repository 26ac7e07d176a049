/*
 * Keeps one libbox command client linked to the running service and re-links it as the service
 * state changes. start() registers a state listener and launches runLoop on the IO dispatcher. The
 * listener only pokes a conflated channel, which wakes the loop early instead of letting it wait
 * out its one-second polls. Each link takes a new generation number under lock, and stop() or the
 * loop itself bumps the generation to retire it, so isCurrent turns false for any holder of an
 * older number. Subclasses override only the callbacks they need; the defaults do nothing.
 */
package com.lantatra.sing_box.core

import android.util.Log

import io.nekohasekai.libbox.CommandClient
import io.nekohasekai.libbox.CommandClientOptions
import io.nekohasekai.libbox.ConnectionEvents
import io.nekohasekai.libbox.Libbox
import io.nekohasekai.libbox.LogIterator
import io.nekohasekai.libbox.OutboundGroupItemIterator
import io.nekohasekai.libbox.OutboundGroupIterator
import io.nekohasekai.libbox.StatusMessage

import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

import unnamed.CoreSetup
import unnamed.ServiceState
import unnamed.VpnState
import unnamed.ServiceStatus

/**
 * Base for libbox [CommandClient] consumers. The subclass receives the stream callbacks; this
 * base owns the connect/disconnect and the reconnect loop that runs while the service is up.
 */
abstract class CommandSession(
    private val command: Int,
    private val reconnectOnChange: Boolean,
) {
    open fun onMessage(message: String) {}

    open fun onConnected() {}

    open fun onStarted() {}

    open fun onConnectionEvents(events: ConnectionEvents) {}

    open fun onModeChanged(mode: Int) {}

    open fun onDisconnected() {}

    open fun onOutboundGroups(iterator: OutboundGroupIterator) {}

    open fun onSelectionChanged(list: List<String>, selected: String) {}

    open fun onLogs(iterator: LogIterator) {}

    open fun onGroupItems(iterator: OutboundGroupItemIterator) {}

    open fun onStatus(message: StatusMessage) {}

    /**
     * Guards generation, client and job, which start(), stop(), isCurrent and the loop touch from
     * different threads.
     */
    private val lock = Any()

    /**
     * Raised once for each new link and once for each retirement; a link is live only while its
     * number still equals this value.
     */
    private var generation = 0L

    private var client: CommandClient? = null

    /**
     * Conflated, so a burst of state changes leaves at most one pending wake-up for the loop.
     */
    private val channel = Channel<Unit>(Channel.CONFLATED)

    private var job: Job? = null

    private val listener: (ServiceState) -> Unit = {
        channel.trySend(Unit)
    }

    /**
     * True only while gen is the newest link number and the session is running, since stop() both
     * clears job and bumps generation.
     */
    fun isCurrent(gen: Long): Boolean =
        synchronized(lock) { generation == gen && job != null }

    private suspend fun runLoop() {
        while (true) {
            if (!coroutineContext.isActive) return

            val state = VpnState.current
            if (!CoreSetup.ready || state.state == ServiceStatus.Stopped) {
                // Wait for a state change, but poll again after a second at the latest.
                withTimeoutOrNull(1000L) { channel.receive() }
                continue
            }

            // Signalled by the handler once this link is closed.
            val closed = Channel<Unit>(Channel.CONFLATED)
            val linkGeneration: Long
            val commandClient: CommandClient

            synchronized(lock) {
                // stop() cleared job and cancelled this loop while it was waiting, and a start()
                // since may have set a new job, so no new client is created after it.
                if (job == null || !coroutineContext.isActive) return
                linkGeneration = ++generation
                val commandClientOptions = CommandClientOptions().apply {
                    addCommand(command)
                    statusInterval = 1000L * 1000L * 1000L
                }

                commandClient = Libbox.newCommandClient(
                    Handler(this, linkGeneration, closed),
                    commandClientOptions
                )
                client = commandClient
            }

            val connected = try {
                commandClient.connect()
                true
            } catch (e: Exception) {
                Log.v("sing_box", "command $command: connect failed: ${e.message}")
                false
            }

            if (connected) {
                // The session id at connect time; with reconnectOnChange set, a different id later
                // ends this link so a restarted service gets a fresh client.
                val sessionId = VpnState.current.sessionId
                // Keep the link until it closes, goes stale, or the service stops or restarts.
                while (coroutineContext.isActive && isCurrent(linkGeneration)) {
                    val current = VpnState.current
                    if (current.state == ServiceStatus.Stopped) break
                    if (reconnectOnChange && current.sessionId != sessionId) break
                    // tryReceive succeeds only once closed has been signalled; checking before and
                    // after the wait ends the link without sleeping a further second if it closed
                    // in between.
                    if (!closed.tryReceive().isFailure) break
                    withTimeoutOrNull(1000L) { channel.receive() }
                    if (!closed.tryReceive().isFailure) break
                }
            }

            // If the generation has moved past linkGeneration, something else such as stop()
            // already retired this link, so onDisconnected is skipped; otherwise the loop retires
            // it here. Example: the link took 1, stop() raised generation to 2, so 1 != 2 and no
            // callback fires.
            val disconnectWasRequested = synchronized(lock) {
                val finishedLink = linkGeneration != generation
                if (!finishedLink) {
                    generation += 1
                    client = null
                }
                finishedLink
            }
            runCatching { commandClient.disconnect() }
            if (!disconnectWasRequested && connected) {
                onDisconnected()
            }

            if (!coroutineContext.isActive) return
            // Waits a second before the next connect attempt, so a failing connect is retried
            // about once per second.
            delay(1000L)
        }
    }

    fun start(scope: CoroutineScope) {
        synchronized(lock) {
            // A second start() while a job exists does nothing.
            if (job == null) {
                VpnState.listeners.add(listener)
                job = scope.launch(Dispatchers.IO) { runLoop() }
            }
        }
    }

    fun stop() {
        val commandClient = synchronized(lock) {
            VpnState.listeners.remove(listener)
            job?.cancel()
            job = null
            generation += 1
            val current = client
            client = null
            current
        }

        if (commandClient != null) {
            // The client is disconnected outside the lock and on its own thread, so stop() returns
            // without waiting for it.
            val thread = Thread({ runCatching { commandClient.disconnect() } }, "sing-box-disconnect")
            thread.start()
        }
    }
}
