/*
 * Connects Flutter event channels to the VPN status, the core's command sessions and the network
 * tests. Each handler keeps its sink in onListen and drops it in onCancel. Status changes arrive
 * through VpnState listeners. Core data arrives through CommandSession callbacks and is turned
 * into plain maps and lists. Test results arrive through TestSink subclasses. Callbacks from
 * background threads post to PluginEvents.handler, so the sink is only called on the main thread.
 */
package unnamed

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.lantatra.sing_box.core.CommandSession
import io.flutter.plugin.common.EventChannel
import io.nekohasekai.libbox.ConnectionEvents
import io.nekohasekai.libbox.Libbox
import io.nekohasekai.libbox.LogIterator
import io.nekohasekai.libbox.OutboundGroupItem
import io.nekohasekai.libbox.OutboundGroupItemIterator
import io.nekohasekai.libbox.OutboundGroupIterator
import io.nekohasekai.libbox.StatusMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The sink of the "notifications" stream and the main-thread handler its events are posted on.
 */
object PluginEvents {
    /**
     * CommandStreamHandler.send and TestSink.send post here, so sink calls run on the main looper.
     */
    @JvmField
    val handler = Handler(Looper.getMainLooper())

    /**
     * Null while Dart has no listener; EventRunnable then drops its event.
     */
    @Volatile
    var sink: EventChannel.EventSink? = null
}

/**
 * Sends the event to the "notifications" stream, if listened.
 */
class EventRunnable(private val event: Any?) : Runnable {
    override fun run() {
        PluginEvents.sink?.success(event)
    }
}

class NotificationsStreamHandler : EventChannel.StreamHandler {
    override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
        // A second listen replaces the sink, and one cancel clears it no matter which listen set
        // it.
        PluginEvents.sink = events
    }

    override fun onCancel(arguments: Any?) {
        PluginEvents.sink = null
    }
}

/**
 * startedAt is reported only while Started, so an old stamp left after stopping comes out as null.
 */
private fun statusMap(state: ServiceState): Map<String, Any?> = mapOf(
    "status" to state.state.wireName,
    "message" to state.message,
    "startedAt" to if (state.state == ServiceStatus.Started) state.startedAt else null,
)

/**
 * Sends the current status, then every change (listeners run on the main thread).
 */
class StatusStreamHandler : EventChannel.StreamHandler {
    private var events: EventChannel.EventSink? = null
    // One instance is kept so that onCancel removes the same lambda that onListen added; a new
    // lambda would not match in remove.
    private val listener: (ServiceState) -> Unit = { events?.success(statusMap(it)) }

    override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
        this.events = events
        events.success(statusMap(VpnState.current))
        VpnState.listeners.add(listener)
    }

    override fun onCancel(arguments: Any?) {
        // The listener is removed before events is cleared; a listener call already under way then
        // reads null and sends nothing.
        VpnState.listeners.remove(listener)
        events = null
    }
}

/**
 * A command session that runs while the stream is listened and posts its events to the main thread.
 */
abstract class CommandStreamHandler(private val scope: CoroutineScope, command: Int) :
    CommandSession(command, true), EventChannel.StreamHandler {
    @Volatile
    private var events: EventChannel.EventSink? = null

    override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
        this.events = events
        // Each listen starts the command session in scope; onCancel stops it before dropping the
        // sink.
        start(scope)
    }

    override fun onCancel(arguments: Any?) {
        stop()
        events = null
    }

    fun send(event: Any?) {
        // Core callbacks can come from other threads, so the event is posted rather than sent.
        // events is read when the post runs, so anything still queued after cancel is dropped.
        PluginEvents.handler.post { events?.success(event) }
    }
}

/**
 * Pulls every remaining element into a list, in iterator order; an exhausted iterator gives an
 * empty list.
 */
private inline fun <T> drain(hasNext: () -> Boolean, next: () -> T): List<T> {
    val list = ArrayList<T>()
    while (hasNext()) list.add(next())
    return list
}

private fun itemMap(item: OutboundGroupItem): Map<String, Any?> = mapOf(
    "tag" to item.tag,
    "type" to item.type,
    "urlTestDelay" to item.urlTestDelay,
    "urlTestTime" to item.urlTestTime,
)

/**
 * The group and outbound streams share this, so both send items with the same four keys.
 */
private fun itemMaps(iterator: OutboundGroupItemIterator) = drain(iterator::hasNext, iterator::next).map(::itemMap)

class StatsStreamHandler(scope: CoroutineScope) : CommandStreamHandler(scope, Libbox.CommandStatus) {
    override fun onStatus(message: StatusMessage) = send(
        mapOf(
            "memory" to message.memory,
            "goroutines" to message.goroutines,
            "connectionsIn" to message.connectionsIn,
            "connectionsOut" to message.connectionsOut,
            "uplink" to message.uplink,
            "downlink" to message.downlink,
            "uplinkTotal" to message.uplinkTotal,
            "downlinkTotal" to message.downlinkTotal,
            "trafficAvailable" to message.trafficAvailable,
        )
    )
}

/**
 * Each event is the core's whole log buffer, already capped at logMaxLines by the core.
 */
class LogsStreamHandler(scope: CoroutineScope) : CommandStreamHandler(scope, Libbox.CommandLog) {
    /**
     * Each event carries the core's whole log buffer as a list of its entries.
     */
    override fun onLogs(iterator: LogIterator) = send(drain(iterator::hasNext, iterator::next))
}

class GroupsStreamHandler(scope: CoroutineScope) : CommandStreamHandler(scope, Libbox.CommandGroup) {
    /**
     * Each group's nested items are drained with itemMaps, so every group map carries its own list
     * of item maps.
     */
    override fun onOutboundGroups(iterator: OutboundGroupIterator) = send(
        drain(iterator::hasNext, iterator::next).map {
            mapOf(
                "tag" to it.tag,
                "type" to it.type,
                "selected" to it.selected,
                "selectable" to it.selectable,
                "isExpand" to it.isExpand,
                "items" to itemMaps(it.items),
            )
        }
    )
}

class OutboundsStreamHandler(scope: CoroutineScope) : CommandStreamHandler(scope, Libbox.CommandOutbounds) {
    override fun onGroupItems(iterator: OutboundGroupItemIterator) = send(itemMaps(iterator))
}

class ClashModeStreamHandler(scope: CoroutineScope) : CommandStreamHandler(scope, Libbox.CommandClashMode) {
    /**
     * Holds the last mode list, because onModeChanged gets only an index.
     */
    @Volatile
    private var modes: List<String> = emptyList()

    override fun onSelectionChanged(list: List<String>, selected: String) {
        modes = list
        send(mapOf("modes" to list, "current" to selected))
    }

    /**
     * The index is looked up in the stored list. With modes [rule, global, direct] and mode 2,
     * current is direct. Before any selection change, or when the index is out of range, current
     * is null.
     */
    override fun onModeChanged(mode: Int) = send(mapOf("modes" to modes, "current" to modes.getOrNull(mode)))
}

class ConnectionsStreamHandler(scope: CoroutineScope) : CommandStreamHandler(scope, Libbox.CommandConnections) {
    override fun onConnectionEvents(events: ConnectionEvents) {
        // Only the connections iterator of the event is read and sent.
        val iterator = events.connections
        send(
            drain(iterator::hasNext, iterator::next).map {
                mapOf(
                    "id" to it.id,
                    "inbound" to it.inbound,
                    "outbound" to it.outbound,
                    "destination" to it.destination,
                    "upload" to it.upload,
                    "download" to it.download,
                )
            }
        )
    }
}

/**
 * Runs a STUN test (Task kind 15) per listen; cancel stops it and drops the sink.
 */
class StunStreamHandler(context: Context, private val scope: CoroutineScope) : EventChannel.StreamHandler {
    /**
     * Holds the cancel of the latest listen; before any listen it does nothing.
     */
    private var cancel: () -> Unit = {}

    override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
        val sink = StunTestSink(events)
        val test = Libbox.newSTUNTest()
        // The lambda captures this listen's test and sink, so onCancel stops this test and closes
        // its sink, after which its queued posts are dropped.
        cancel = { test.cancel(); sink.close() }
        // The test runs on the IO dispatcher, so onListen returns at once. Missing or non-map
        // arguments become an empty map.
        scope.launch(Dispatchers.IO) { Task(sink, test, arguments as? Map<*, *> ?: emptyMap<Any, Any>(), 15).run() }
    }

    override fun onCancel(arguments: Any?) = cancel()
}

/**
 * Runs a network quality test (Task kind 13) per listen; cancel stops it and drops the sink.
 */
class NetworkQualityStreamHandler(context: Context, private val scope: CoroutineScope) : EventChannel.StreamHandler {
    private var cancel: () -> Unit = {}

    override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
        val sink = QualityTestSink(events)
        val test = Libbox.newNetworkQualityTest()
        // Same pattern as the STUN handler, with the quality test, its sink and kind 13.
        cancel = { test.cancel(); sink.close() }
        scope.launch(Dispatchers.IO) { Task(sink, test, arguments as? Map<*, *> ?: emptyMap<Any, Any>(), 13).run() }
    }

    override fun onCancel(arguments: Any?) = cancel()
}
