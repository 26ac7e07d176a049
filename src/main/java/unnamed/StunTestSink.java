package unnamed;

import io.flutter.plugin.common.EventChannel;

import java.util.HashMap;
import java.util.Map;

/**
 * Posts a STUN test's events to the stream on the main thread; nothing is sent after close.
 */
public final class StunTestSink extends TestSink {

    public StunTestSink(EventChannel.EventSink events) {
        super(events);
    }

    public void sendResult(String address, long latencyMs) {
        Map<String, Object> payload = new HashMap<>();
        payload.put("type", "result");
        payload.put("address", address);
        payload.put("latencyMs", latencyMs);
        send(payload);
    }
}
