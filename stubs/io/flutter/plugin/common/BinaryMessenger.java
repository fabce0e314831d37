// Stand-in for Flutter's Android embedding, which no registry here serves: only what MainActivity
// calls, and what the host's part (the example and the tests) needs to deliver a call to it.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds each channel's handler by the channel's name and delivers the Dart side's calls to it.
 */
public class BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();

    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        handlers.put(channel, handler);
    }

    /**
     * Delivers a call from the Dart side; a channel with no handler answers notImplemented.
     */
    public void send(String channel, MethodCall call, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            result.notImplemented();
            return;
        }
        handler.onMethodCall(call, result);
    }
}
