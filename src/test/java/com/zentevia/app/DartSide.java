package com.zentevia.app;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.robolectric.Robolectric;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.LockSupport;

/**
 * Plays the Flutter UI's part for the tests and the example: Android (Robolectric) launches
 * MainActivity, and calls reach it through the Flutter stand-in's messenger.
 */
final class DartSide {
    final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    private final Set<BluetoothDevice> paired = new HashSet<>();

    Answer call(String channel, String method, Object arguments) {
        Answer answer = new Answer();
        activity.getFlutterEngine().getDartExecutor().getBinaryMessenger()
                .send(channel, new MethodCall(method, arguments), answer);
        return answer;
    }

    /**
     * Pairs a device with the Bluetooth stand-in and switches it on.
     */
    void pair(String address, String name) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        paired.add(device);
        shadowOf(adapter).setBondedDevices(paired);
        shadowOf(adapter).setEnabled(true);
    }

    /**
     * Runs the print while another thread drains the stand-in printer's socket, whose pipe holds
     * only 1024 bytes, and gives back every byte that the printer received (none where the
     * address is no Bluetooth address).
     */
    static byte[] printed(String address, Runnable print) throws Exception {
        if (!BluetoothAdapter.checkBluetoothAddress(address)) {
            print.run();
            return new byte[0];
        }
        BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
                .createRfcommSocketToServiceRecord(UUID.randomUUID());
        InputStream sink = shadowOf(socket).getOutputStreamSink();
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        AtomicBoolean done = new AtomicBoolean();
        Thread reader = new Thread(() -> {
            try {
                while (!done.get() || sink.available() > 0) {
                    if (sink.available() > 0) received.write(sink.read());
                    else Thread.sleep(5);
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        reader.start();
        print.run();
        done.set(true);
        reader.join();
        return received.toByteArray();
    }

    static final class Answer implements MethodChannel.Result {
        /** "success", the error's code or "notImplemented"; null until the call is answered. */
        String code;
        /** The answer as the example prints it. */
        String text;
        Object value;

        /**
         * Lets the UI thread run what the app posts to it until the call is answered, for at most
         * 10 s, as a print is answered from its own thread.
         */
        void await() {
            for (int i = 0; code == null && i < 1000; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                LockSupport.parkNanos(10_000_000);
            }
        }

        @Override
        public void success(Object result) {
            code = "success";
            value = result;
            text = "success: " + result;
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            code = errorCode;
            text = "error: " + errorCode + " " + errorMessage;
        }

        @Override
        public void notImplemented() {
            code = text = "notImplemented";
        }
    }
}
