// Stand-in for Flutter's Android embedding, which no registry here serves: only what MainActivity
// calls, and what the host's part (the example and the tests) needs to deliver a call to it.
package io.flutter.plugin.common;

/**
 * A method name with its arguments; maps and lists arrive as Map and List.
 */
public final class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }
}
