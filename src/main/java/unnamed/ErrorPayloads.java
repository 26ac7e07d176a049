package unnamed;

import java.util.HashMap;
import java.util.Map;

/**
 * The error event of the network test streams: {"type": "error", "message": ...}.
 */
public final class ErrorPayloads {

    public static Map<String, Object> from(Throwable error) {
        return of(PlatformErrorKt.errorMessage(error));
    }

    public static Map<String, Object> of(String message) {
        Map<String, Object> payload = new HashMap<>();
        payload.put("type", "error");
        payload.put("message", message);
        return payload;
    }
}
