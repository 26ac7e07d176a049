package unnamed;

import io.flutter.plugin.common.EventChannel;

import java.util.HashMap;
import java.util.Map;

/**
 * Posts a network quality test's events to the stream on the main thread; nothing is sent after
 * close.
 */
public final class QualityTestSink extends TestSink {

    public QualityTestSink(EventChannel.EventSink events) {
        super(events);
    }

    /**
     * The "duration" argument in seconds when a positive number, else 10.
     */
    public static int readDuration(Map arguments) {
        Object value = arguments.get("duration");
        if (value instanceof Number && ((Number) value).intValue() > 0) {
            return ((Number) value).intValue();
        }
        return 10;
    }

    public void sendProgress(String phase, long downloadBps, long uploadBps) {
        Map<String, Object> payload = new HashMap<>();
        payload.put("type", "progress");
        payload.put("phase", phase);
        payload.put("downloadBps", downloadBps);
        payload.put("uploadBps", uploadBps);
        send(payload);
    }

    public void sendResult(long downloadBps, long uploadBps, long latencyMs) {
        Map<String, Object> payload = new HashMap<>();
        payload.put("type", "result");
        payload.put("downloadBps", downloadBps);
        payload.put("uploadBps", uploadBps);
        payload.put("latencyMs", latencyMs);
        send(payload);
    }
}
