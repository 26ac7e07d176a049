// Stand-in for the Flutter engine's BinaryMessenger (stubs/): an in-process messenger that lets a host call the channels' handlers.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Holds the handlers registered by MethodChannel and EventChannel, keyed by channel name.
 */
public final class BinaryMessenger {

    final Map<String, MethodChannel.MethodCallHandler> methodHandlers = new HashMap<>();
    final Map<String, EventChannel.StreamHandler> streamHandlers = new HashMap<>();
    private final Set<String> listened = new HashSet<>();

    public BinaryMessenger() {
    }

    /**
     * Calls the channel's handler on the calling thread; with no handler the result is notImplemented.
     */
    public void invokeMethod(String channel, MethodCall call, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = methodHandlers.get(channel);
        if (handler == null) {
            result.notImplemented();
            return;
        }
        handler.onMethodCall(call, result);
    }

    public void listen(String channel, Object arguments, EventChannel.EventSink sink) {
        EventChannel.StreamHandler handler = streamHandlers.get(channel);
        if (handler == null) {
            throw new IllegalStateException("No stream handler on " + channel);
        }
        listened.add(channel);
        handler.onListen(arguments, sink);
    }

    /**
     * Calls onCancel only when the channel's stream is listened.
     */
    public void cancel(String channel, Object arguments) {
        EventChannel.StreamHandler handler = streamHandlers.get(channel);
        if (listened.remove(channel) && handler != null) {
            handler.onCancel(arguments);
        }
    }
}
