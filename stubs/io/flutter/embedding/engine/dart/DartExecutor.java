// Stand-in for Flutter's Android embedding, which no registry here serves: only what MainActivity
// calls, and what the host's part (the example and the tests) needs to deliver a call to it.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;

public class DartExecutor {
    private final BinaryMessenger binaryMessenger = new BinaryMessenger();

    public BinaryMessenger getBinaryMessenger() {
        return binaryMessenger;
    }
}
