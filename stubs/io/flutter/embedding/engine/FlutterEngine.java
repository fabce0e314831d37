// Stand-in for Flutter's Android embedding, which no registry here serves: only what MainActivity
// calls, and what the host's part (the example and the tests) needs to deliver a call to it.
package io.flutter.embedding.engine;

import io.flutter.embedding.engine.dart.DartExecutor;

public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }
}
