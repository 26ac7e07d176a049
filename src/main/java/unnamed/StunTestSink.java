package unnamed;

import io.flutter.plugin.common.EventChannel;

import java.util.HashMap;
import java.util.Map;

/**
 * Posts a STUN test's events to the stream on the main thread; nothing is sent after close.
 */
public final class StunTestSink {

    public StunTestSink(EventChannel.EventSink events) {
        this.events = events;
    }

    private volatile EventChannel.EventSink events;

    public void sendResult(String address, long latencyMs) {
        Map<String, Object> payload = new HashMap<>();
        payload.put("type", "result");
        payload.put("address", address);
        payload.put("latencyMs", latencyMs);
        send(payload);
    }

    /**
     * Errors come as a normal event, {"type": "error", "message": ...}.
     */
    public void sendError(Map<String, Object> payload) {
        send(payload);
    }

    private void send(Map<String, Object> payload) {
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
