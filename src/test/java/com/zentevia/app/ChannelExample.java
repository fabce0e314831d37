/*
 * Replays a calls file against the launched app, one call a line. A line either pairs a device
 * through DartSide or has its JSON arguments turned into Map and List values by plain and is sent
 * by send. send waits for each answer and grants any Bluetooth permission request on the way. For
 * printReceipt it also captures the bytes the printer got and prints them as text. For openUrl it
 * shows the intent that was started. The dart and answeredRequest fields are shared by these
 * steps.
 */
package com.zentevia.app;

import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Starts the app and sends it the Flutter UI's calls from a calls file, one call a line:
 * CHANNEL METHOD [JSON arguments], or "pair ADDRESS [NAME]" to pair a printer. Run it with
 * mvn -q test -Dtest=ChannelExample [-Dcalls=FILE].
 */
@RunWith(RobolectricTestRunner.class)
public class ChannelExample {
    private DartSide dart;
    /**
     * getLastRequestedPermission keeps returning the same request after it is answered, so this
     * identity check stops the request from being granted a second time.
     */
    private PermissionsRequest answeredRequest;

    @Test
    public void run() throws Exception {
        dart = new DartSide();
        String file = System.getProperty("calls", "example/calls.txt");
        for (String line : Files.readAllLines(Paths.get(file))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            // Splitting into at most three parts keeps JSON arguments that contain spaces whole in
            // parts[2].
            String[] parts = line.split(" ", 3);
            if ("pair".equals(parts[0])) {
                dart.pair(parts[1], parts.length > 2 ? parts[2] : null);
                continue;
            }
            Object arguments = parts.length > 2 ? plain(new JSONTokener(parts[2]).nextValue()) : null;
            send(parts[0], parts[1], arguments);
        }
    }

    private void send(String channel, String method, Object arguments) throws Exception {
        // This is a one-element array so the lambda can store the answer for the prints below.
        DartSide.Answer[] answer = new DartSide.Answer[1];
        Runnable call = () -> {
            answer[0] = dart.call(channel, method, arguments);
            // This runs after the call because the call itself may raise the permission request
            // that it then waits on in await.
            allowBluetoothIfAsked();
            answer[0].await();
        };
        if (!"printReceipt".equals(method)) {
            call.run();
            System.out.println("  " + answer[0].text);
        } else {
            // Resets the shared state of the Bluetooth device shadows before the print opens its
            // socket.
            ShadowBluetoothDevice.reset();
            // A missing address becomes "null", which printed rejects as a Bluetooth address, so
            // it runs the call and captures no bytes.
            String address = String.valueOf(((Map<?, ?>) arguments).get("address"));
            byte[] printed = DartSide.printed(address, call);
            System.out.println("  " + answer[0].text);
            if (printed.length > 0) printReceipt(printed);
        }
        if ("openUrl".equals(method)) {
            Intent started = shadowOf(dart.activity).getNextStartedActivity();
            if (started != null) {
                System.out.println("  started: " + started.getAction() + " " + started.getData());
            }
        }
    }

    /**
     * Answers a pending permission request as the user tapping Allow would, which also closes the
     * permission dialog that the request started.
     */
    private void allowBluetoothIfAsked() {
        PermissionsRequest request = shadowOf(dart.activity).getLastRequestedPermission();
        if (request == null || request == answeredRequest) return;
        answeredRequest = request;
        // Takes the permission dialog off the started-activity queue, so a later openUrl reads its
        // own intent.
        shadowOf(dart.activity).getNextStartedActivity();
        System.out.println("  asks for " + Arrays.toString(request.requestedPermissions) + ": Allow");
        // Permissions are granted before the result is delivered, so any permission check the
        // activity makes then sees them granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        int[] granted = new int[request.requestedPermissions.length];
        Arrays.fill(granted, PERMISSION_GRANTED);
        dart.activity.onRequestPermissionsResult(
                request.requestCode, request.requestedPermissions, granted);
    }

    /**
     * One line of the receipt a line; other control bytes are shown as <1B>.
     */
    private static void printReceipt(byte[] printed) {
        // CP437 maps each byte to exactly one char, so the char index matches the byte index.
        String text = new String(printed, Charset.forName("CP437"));
        StringBuilder out = new StringBuilder("  printer received:\n  | ");
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Only a CR LF pair starts a new output line, and i++ skips its LF. A lone LF is shown
            // as <0A>, and an ESC byte as <1B>.
            if (text.startsWith("\r\n", i)) {
                out.append("\n  | ");
                i++;
            } else if (c < 0x20) {
                out.append(String.format("<%02X>", (int) c));
            } else {
                out.append(c);
            }
        }
        System.out.println(out);
    }

    /**
     * JSON objects and arrays become Map and List, as Flutter's codec hands them over.
     */
    private static Object plain(Object json) throws Exception {
        if (json instanceof JSONObject) {
            JSONObject object = (JSONObject) json;
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, plain(object.get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            JSONArray array = (JSONArray) json;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) list.add(plain(array.get(i)));
            return list;
        }
        // JSONObject.NULL becomes a Java null, and strings, numbers and booleans pass through
        // unchanged.
        return json == JSONObject.NULL ? null : json;
    }
}
