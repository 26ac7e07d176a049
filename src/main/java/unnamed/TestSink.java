package unnamed;

import io.flutter.plugin.common.EventChannel;

import java.util.Map;

/**
 * Posts a network test's events to its stream on the main thread; nothing is sent after close.
 */
abstract class TestSink {

    TestSink(EventChannel.EventSink events) {
        this.events = events;
    }

    private volatile EventChannel.EventSink events;

    /**
     * Errors come as a normal event, {"type": "error", "message": ...}.
     */
    public void sendError(Map<String, Object> payload) {
        send(payload);
    }

    void send(Map<String, Object> payload) {
        PluginEvents.handler.post(() -> {
            EventChannel.EventSink sink = events;
            if (sink != null) {
                sink.success(payload);
            }
        });
    }

    public void close() {
        events = null;
    }
}
