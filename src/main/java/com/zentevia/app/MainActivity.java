/*
 * Bridges a Flutter UI to Android through four method channels: Bluetooth receipt printing, login
 * preference storage, app and printer preference storage, and opening a URL in another app.
 * Bluetooth calls first pass a runtime-permission gate, which keeps the waiting result and action
 * in two fields until onRequestPermissionsResult answers. Printing turns the receipt map into
 * printer command bytes and CP437 text, then connects over RFCOMM and writes in small paced slices
 * on a shared single-thread executor, posting the reply back to the UI thread. Loosely typed
 * channel arguments are read through helpers that turn missing or mistyped values into defaults.
 */
package com.zentevia.app;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MainActivity extends FlutterActivity {
    private static final String PRINTER_CHANNEL = "com.zentevia.app/printer";
    private static final String LOGIN_PREFS_CHANNEL = "com.zentevia.app/login_prefs";
    private static final String APP_PREFS_CHANNEL = "com.zentevia.app/app_prefs";
    private static final String SYSTEM_CHANNEL = "com.zentevia.app/system";
    private static final String LOGIN_PREFS_NAME = "zentevia_login_prefs";
    private static final String APP_PREFS_NAME = "zentevia_app_prefs";
    private static final String PREF_REMEMBER = "remember";
    private static final String PREF_SERVER_URL = "server_url";
    private static final String PREF_TENANT_SLUG = "tenant_slug";
    private static final String PREF_PRINTER_NAME = "printer_name";
    private static final String PREF_PRINTER_ADDRESS = "printer_address";
    private static final String PREF_AUTO_PRINT = "auto_print";
    private static final String PREF_PAPER_WIDTH = "paper_width";
    private static final int REQUEST_BLUETOOTH_PERMISSIONS = 5017;
    /**
     * Largest slice handed to the socket in one write when no newline comes first; see
     * writeReceipt.
     */
    private static final int PRINT_CHUNK_SIZE = 64;
    /**
     * Pause after every slice, giving the printer time to take it in before the next one arrives.
     */
    private static final int PRINT_LINE_DELAY_MS = 90;
    /**
     * Total print time is at least this plus one line delay per slice, so a receipt of 20 short
     * lines takes about 2500 + 20 × 90 = 4300 ms.
     */
    private static final int PRINT_SETTLE_DELAY_MS = 2500;
    /**
     * RFCOMM service UUID used for both the secure and the insecure connection attempt.
     */
    private static final UUID SPP_UUID =
            UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Single-byte encoding for all receipt text; cleanText runs first so common typographic
     * characters arrive as plain ASCII.
     */
    private static final Charset PRINTER_CHARSET = Charset.forName("CP437");
    /**
     * Static, so one worker thread serves every instance of this activity and print jobs run
     * strictly one after another in submission order.
     */
    private static final ExecutorService PRINT_EXECUTOR = Executors.newSingleThreadExecutor();

    /**
     * Result of the Bluetooth call waiting on the permission dialog; non-null means a request is
     * in flight. Set and cleared together with pendingPermissionAction.
     */
    private MethodChannel.Result pendingPermissionResult;
    private Runnable pendingPermissionAction;

    /**
     * Channel names must match the Dart side; any other method name on a channel is answered with
     * notImplemented.
     */
    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);

        new MethodChannel(
                flutterEngine.getDartExecutor().getBinaryMessenger(),
                PRINTER_CHANNEL
        ).setMethodCallHandler((call, result) -> {
            if ("listPairedPrinters".equals(call.method)) {
                // The action closes over result, so it can still answer after a permission dialog
                // has run.
                runWithBluetoothPermission(result, () -> listPairedPrinters(result));
                return;
            }

            if ("printReceipt".equals(call.method)) {
                runWithBluetoothPermission(result, () -> printReceipt(call, result));
                return;
            }

            result.notImplemented();
        });

        new MethodChannel(
                flutterEngine.getDartExecutor().getBinaryMessenger(),
                LOGIN_PREFS_CHANNEL
        ).setMethodCallHandler((call, result) -> {
            if ("loadLoginPrefs".equals(call.method)) {
                loadLoginPrefs(result);
                return;
            }

            if ("saveLoginPrefs".equals(call.method)) {
                saveLoginPrefs(call, result);
                return;
            }

            if ("clearLoginPrefs".equals(call.method)) {
                // Removes every key in the login file, so the next load returns remember false and
                // empty strings.
                loginPrefs().edit().clear().apply();
                result.success(true);
                return;
            }

            result.notImplemented();
        });

        new MethodChannel(
                flutterEngine.getDartExecutor().getBinaryMessenger(),
                APP_PREFS_CHANNEL
        ).setMethodCallHandler((call, result) -> {
            if ("loadAppPrefs".equals(call.method)) {
                loadAppPrefs(result);
                return;
            }

            if ("saveAppPrefs".equals(call.method)) {
                saveAppPrefs(call, result);
                return;
            }

            result.notImplemented();
        });

        new MethodChannel(
                flutterEngine.getDartExecutor().getBinaryMessenger(),
                SYSTEM_CHANNEL
        ).setMethodCallHandler((call, result) -> {
            if ("openUrl".equals(call.method)) {
                openUrl(call, result);
                return;
            }

            result.notImplemented();
        });
    }

    private SharedPreferences loginPrefs() {
        return getSharedPreferences(LOGIN_PREFS_NAME, Context.MODE_PRIVATE);
    }

    private void loadLoginPrefs(MethodChannel.Result result) {
        SharedPreferences prefs = loginPrefs();
        Map<String, Object> data = new HashMap<>();
        // Defaults when nothing is saved: remember false, blank server URL and tenant slug.
        data.put(PREF_REMEMBER, prefs.getBoolean(PREF_REMEMBER, false));
        data.put(PREF_SERVER_URL, prefs.getString(PREF_SERVER_URL, ""));
        data.put(PREF_TENANT_SLUG, prefs.getString(PREF_TENANT_SLUG, ""));
        result.success(data);
    }

    private void saveLoginPrefs(MethodCall call, MethodChannel.Result result) {
        Map<String, Object> data = asMap(call.arguments);
        // remember is written as true on every save whatever the arguments hold; only
        // clearLoginPrefs brings it back to false. Missing keys are saved as empty strings.
        loginPrefs()
                .edit()
                .putBoolean(PREF_REMEMBER, true)
                .putString(PREF_SERVER_URL, stringValue(data.get(PREF_SERVER_URL)))
                .putString(PREF_TENANT_SLUG, stringValue(data.get(PREF_TENANT_SLUG)))
                .apply();
        result.success(true);
    }

    private SharedPreferences appPrefs() {
        return getSharedPreferences(APP_PREFS_NAME, Context.MODE_PRIVATE);
    }

    private void loadAppPrefs(MethodChannel.Result result) {
        SharedPreferences prefs = appPrefs();
        Map<String, Object> data = new HashMap<>();
        data.put(PREF_PRINTER_NAME, prefs.getString(PREF_PRINTER_NAME, ""));
        data.put(PREF_PRINTER_ADDRESS, prefs.getString(PREF_PRINTER_ADDRESS, ""));
        // Defaults for a fresh install: no printer, auto print on, paper width 32.
        data.put(PREF_AUTO_PRINT, prefs.getBoolean(PREF_AUTO_PRINT, true));
        data.put(PREF_PAPER_WIDTH, prefs.getInt(PREF_PAPER_WIDTH, 32));
        result.success(data);
    }

    private void saveAppPrefs(MethodCall call, MethodChannel.Result result) {
        Map<String, Object> data = asMap(call.arguments);
        // Unreadable values fall back to the same defaults loadAppPrefs uses, e.g. auto_print
        // "maybe" stores true and paper_width "abc" stores 32.
        appPrefs()
                .edit()
                .putString(PREF_PRINTER_NAME, stringValue(data.get(PREF_PRINTER_NAME)))
                .putString(PREF_PRINTER_ADDRESS, stringValue(data.get(PREF_PRINTER_ADDRESS)))
                .putBoolean(PREF_AUTO_PRINT, boolValue(data.get(PREF_AUTO_PRINT), true))
                .putInt(PREF_PAPER_WIDTH, intValue(data.get(PREF_PAPER_WIDTH), 32))
                .apply();
        result.success(true);
    }

    private void openUrl(MethodCall call, MethodChannel.Result result) {
        Map<String, Object> data = asMap(call.arguments);
        // The trim means a URL of only spaces is answered with false rather than an error.
        String url = stringValue(data.get("url")).trim();
        if (url.isEmpty()) {
            result.success(false);
            return;
        }

        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
            result.success(true);
        } catch (ActivityNotFoundException e) {
            // No installed app can handle the URI: reported as a plain false, the same answer as
            // an empty URL.
            result.success(false);
        } catch (Exception e) {
            result.error("OPEN_URL_FAILED", "Link download belum bisa dibuka.", null);
        }
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Other request codes belong to the superclass or other features and are left alone.
        if (requestCode != REQUEST_BLUETOOTH_PERMISSIONS) return;

        MethodChannel.Result result = pendingPermissionResult;
        Runnable action = pendingPermissionAction;
        // Both fields are cleared before the action runs, so a later Bluetooth call is not refused
        // as busy.
        pendingPermissionResult = null;
        pendingPermissionAction = null;
        if (result == null || action == null) return;

        // A dismissed dialog yields an empty grantResults array, which counts as denied.
        if (allPermissionsGranted(grantResults)) {
            action.run();
            return;
        }

        result.error(
                "BLUETOOTH_PERMISSION",
                "Izin Bluetooth/Nearby devices belum diberikan.",
                null
        );
    }

    private void runWithBluetoothPermission(
            MethodChannel.Result result,
            Runnable action
    ) {
        // Before Android 12 these are not runtime permissions, so the action runs immediately.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            action.run();
            return;
        }

        List<String> permissions = missingBluetoothPermissions();
        if (permissions.isEmpty()) {
            action.run();
            return;
        }

        // Only one dialog is tracked; a second Bluetooth call while one is pending fails at once
        // instead of overwriting the stored result.
        if (pendingPermissionResult != null) {
            result.error("PERMISSION_BUSY", "Permintaan izin Bluetooth sedang diproses.", null);
            return;
        }

        pendingPermissionResult = result;
        pendingPermissionAction = action;
        requestPermissions(
                permissions.toArray(new String[0]),
                REQUEST_BLUETOOTH_PERMISSIONS
        );
    }

    /**
     * Lists only permissions not yet granted, so the dialog asks for just those; returns an empty
     * list below Android 12.
     */
    private List<String> missingBluetoothPermissions() {
        List<String> permissions = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)
                    != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.BLUETOOTH_CONNECT);
            }
            if (checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN)
                    != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.BLUETOOTH_SCAN);
            }
        }
        return permissions;
    }

    private boolean allPermissionsGranted(int[] grantResults) {
        if (grantResults.length == 0) return false;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) return false;
        }
        return true;
    }

    private void listPairedPrinters(MethodChannel.Result result) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            result.error("NO_BLUETOOTH", "Perangkat ini tidak mendukung Bluetooth.", null);
            return;
        }

        if (!adapter.isEnabled()) {
            result.error("BLUETOOTH_OFF", "Bluetooth belum aktif.", null);
            return;
        }

        List<Map<String, String>> printers = new ArrayList<>();
        // Every bonded device is returned, whether or not it is a printer; the caller picks one by
        // address for printReceipt.
        Set<BluetoothDevice> devices = adapter.getBondedDevices();
        for (BluetoothDevice device : devices) {
            Map<String, String> item = new HashMap<>();
            String name = device.getName();
            // Null or blank names get a generic label so no entry is shown without a name.
            if (name == null || name.trim().isEmpty()) {
                name = "Bluetooth Printer";
            }
            item.put("name", name);
            item.put("address", device.getAddress());
            printers.add(item);
        }

        result.success(printers);
    }

    /**
     * Address and adapter checks run synchronously on the calling thread; only connecting and
     * writing go to the executor. Arguments are a map with address and receipt, the latter read by
     * buildReceiptBytes.
     */
    private void printReceipt(MethodCall call, MethodChannel.Result result) {
        Map<String, Object> payload = asMap(call.arguments);
        String address = stringValue(payload.get("address"));
        if (address.isEmpty()) {
            result.error("NO_PRINTER", "Alamat printer belum dipilih.", null);
            return;
        }

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            result.error("NO_BLUETOOTH", "Perangkat ini tidak mendukung Bluetooth.", null);
            return;
        }

        if (!adapter.isEnabled()) {
            result.error("BLUETOOTH_OFF", "Bluetooth belum aktif.", null);
            return;
        }

        // The socket is closed in finally on every path, including success, which is why
        // writeReceipt waits before returning.
        // Connecting, writing and the pauses block, so they run off the UI thread, one print at a
        // time, and the answer goes back on the UI thread.
        PRINT_EXECUTOR.execute(() -> {
            BluetoothSocket socket = null;
            try {
                // getRemoteDevice throws for a malformed address, which the catch below reports as
                // PRINT_FAILED.
                BluetoothDevice device = adapter.getRemoteDevice(address);
                socket = connectPrinterSocket(device, adapter);
                OutputStream output = socket.getOutputStream();

                // Bytes are built after the connection is up; a missing receipt map reads as
                // empty, still producing a receipt of default labels.
                byte[] bytes = buildReceiptBytes(asMap(payload.get("receipt")));
                writeReceipt(output, bytes);
                runOnUiThread(() -> result.success(true));
            } catch (Exception e) {
                runOnUiThread(() -> result.error(
                        "PRINT_FAILED", "Gagal cetak: " + e.getMessage(), null));
            } finally {
                closeQuietly(socket);
            }
        });
    }

    private BluetoothSocket connectPrinterSocket(
            BluetoothDevice device,
            BluetoothAdapter adapter
    ) throws IOException {
        // Ongoing discovery slows RFCOMM connects, so it is stopped first.
        adapter.cancelDiscovery();

        BluetoothSocket socket = null;
        try {
            // Secure socket first; if connect fails, that socket is closed and an insecure socket
            // to the same UUID is tried.
            socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
            socket.connect();
            return socket;
        } catch (IOException first) {
            closeQuietly(socket);
            try {
                socket = device.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
                socket.connect();
                return socket;
            } catch (IOException second) {
                closeQuietly(socket);
                // The insecure attempt's exception is thrown, carrying the secure attempt's
                // failure as suppressed so both causes can be inspected.
                second.addSuppressed(first);
                throw second;
            }
        }
    }

    private void writeReceipt(OutputStream output, byte[] bytes) throws IOException {
        int start = 0;
        // Cuts a slice at each 0x0A or after PRINT_CHUNK_SIZE bytes, whichever comes first,
        // flushing and pausing after each. Example: an 82-byte line (80 characters plus CR LF)
        // goes out as 64 bytes then 18 bytes, each followed by 90 ms.
        for (int index = 0; index < bytes.length; index++) {
            boolean lineEnd = bytes[index] == 0x0A;
            boolean reachedChunk = index - start + 1 >= PRINT_CHUNK_SIZE;
            if (lineEnd || reachedChunk) {
                output.write(bytes, start, index - start + 1);
                output.flush();
                sleepQuietly(PRINT_LINE_DELAY_MS);
                start = index + 1;
            }
        }

        // Bytes after the last newline or full slice, such as the closing command from
        // buildReceiptBytes, are written here without a line pause.
        if (start < bytes.length) {
            output.write(bytes, start, bytes.length - start);
            output.flush();
        }
        output.flush();

        // Wait before returning so the caller does not close the socket right away.
        sleepQuietly(PRINT_SETTLE_DELAY_MS);
    }

    private void closeQuietly(BluetoothSocket socket) {
        if (socket == null) return;
        try {
            socket.close();
        } catch (Exception ignored) {
        }
    }

    /**
     * Restores the interrupt flag instead of throwing; once it is set, each later Thread.sleep on
     * this thread throws at once, so remaining pauses are skipped while the print continues.
     */
    private void sleepQuietly(int milliseconds) {
        try {
            Thread.sleep(milliseconds);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private byte[] buildReceiptBytes(Map<String, Object> receipt) throws Exception {
        // Widths below 32 are raised to 32 and non-numeric values fall back to 32: 24 becomes 32,
        // 48 stays 48. No upper bound is applied.
        int width = Math.max(32, intValue(receipt.get("paper_width"), 32));
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        // Every receipt begins with this fixed two-byte command, before any text.
        out.write(new byte[]{0x1B, 0x40});
        align(out, 1);
        bold(out, true);
        // stringValue treats an empty string like a missing one, so "" also yields the default
        // store name.
        line(out, stringValue(receipt.get("store_name"), "Zentevia"));
        bold(out, false);
        line(out, stringValue(receipt.get("store_subtitle")));
        line(out, repeat('-', width));

        align(out, 0);
        keyValue(out, "Invoice", stringValue(receipt.get("invoice_no")), width);
        // Without a date_label, the device's current time is printed.
        keyValue(out, "Tanggal", stringValue(receipt.get("date_label"), currentDateLabel()), width);
        keyValue(out, "Pelanggan", stringValue(receipt.get("customer_name"), "Umum"), width);
        keyValue(out, "Bayar", stringValue(receipt.get("payment_method"), "Tunai"), width);
        line(out, repeat('-', width));

        List<Object> items = asList(receipt.get("items"));
        // Each item takes two lines: the name cut to width, then qty_price on the left with
        // total_label right-aligned.
        for (Object rawItem : items) {
            Map<String, Object> item = asMap(rawItem);
            String name = stringValue(item.get("name"));
            String qtyPrice = stringValue(item.get("qty_price"));
            String total = stringValue(item.get("total_label"));
            line(out, fit(name, width));
            keyValue(out, qtyPrice, total, width);
        }

        line(out, repeat('-', width));
        keyValue(out, "Subtotal", stringValue(receipt.get("subtotal_label")), width);
        String discount = stringValue(receipt.get("discount_label"));
        // Both an empty label and the exact text "Rp 0" hide the line; "Rp0" or "Rp 0,00" would
        // still be printed.
        if (!discount.isEmpty() && !"Rp 0".equals(discount)) {
            keyValue(out, "Diskon", discount, width);
        }
        String tax = stringValue(receipt.get("tax_label"));
        if (!tax.isEmpty() && !"Rp 0".equals(tax)) {
            keyValue(out, "Pajak", tax, width);
        }

        bold(out, true);
        keyValue(out, "TOTAL", stringValue(receipt.get("total_label")), width);
        bold(out, false);

        // Cash and change lines appear only when their labels are given.
        String cash = stringValue(receipt.get("cash_paid_label"));
        if (!cash.isEmpty()) {
            keyValue(out, "Tunai", cash, width);
        }
        String change = stringValue(receipt.get("change_label"));
        if (!change.isEmpty()) {
            keyValue(out, "Kembalian", change, width);
        }

        line(out, repeat('-', width));
        align(out, 1);
        String footer = stringValue(receipt.get("footer"), "Terima kasih");
        if (!footer.isEmpty()) {
            line(out, footer);
        }
        // Fixed three-byte command closing every receipt; it holds no 0x0A, so writeReceipt sends
        // it in its final write.
        out.write(new byte[]{0x1B, 0x64, 0x03});

        return out.toByteArray();
    }

    /**
     * Writes a three-byte command with value as its last byte; callers pass 1 around header and
     * footer and 0 for the body lines.
     */
    private void align(ByteArrayOutputStream out, int value) {
        out.write(0x1B);
        out.write(0x61);
        out.write(value);
    }

    /**
     * Same shape as align, with last byte 1 to switch on and 0 to switch off; each call with true
     * here is followed later by a call with false.
     */
    private void bold(ByteArrayOutputStream out, boolean enabled) {
        out.write(0x1B);
        out.write(0x45);
        out.write(enabled ? 1 : 0);
    }

    /**
     * Text is cleaned and CP437-encoded, then ended with CR LF; that LF byte is where writeReceipt
     * cuts its slices.
     */
    private void line(ByteArrayOutputStream out, String text) throws Exception {
        out.write(cleanText(text).getBytes(PRINTER_CHARSET));
        out.write(0x0D);
        out.write(0x0A);
    }

    private void keyValue(ByteArrayOutputStream out, String left, String right, int width)
            throws Exception {
        left = cleanText(left);
        right = cleanText(right);
        int rightLen = right.length();
        // The left side keeps room for the right side plus one space, but never shrinks below one
        // character.
        int leftMax = Math.max(1, width - rightLen - 1);
        if (left.length() > leftMax) {
            left = left.substring(0, leftMax);
        }
        // At width 32, "Subtotal" (8) and "Rp 25.000" (9) give leftMax 22, no trim and 15 spaces,
        // a 32-character line. If right alone is 40 characters, left is cut to 1 character with
        // one space, and the line is longer than width.
        int spaces = Math.max(1, width - left.length() - rightLen);
        line(out, left + repeat(' ', spaces) + right);
    }

    /**
     * Keeps only the first width characters, so a 40-character name at width 32 loses its last 8.
     */
    private String fit(String text, int width) {
        text = cleanText(text);
        if (text.length() <= width) return text;
        return text.substring(0, width);
    }

    /**
     * Null becomes empty. Dashes, the multiplication sign and curly quotes are mapped to ASCII
     * because CP437 has no code for them and getBytes would substitute a replacement byte; other
     * characters pass through unchanged.
     */
    private String cleanText(String value) {
        if (value == null) return "";
        return value
                .replace("\u2013", "-")
                .replace("\u2014", "-")
                .replace("\u00d7", "x")
                .replace("\u2018", "'")
                .replace("\u2019", "'")
                .replace("\u201c", "\"")
                .replace("\u201d", "\"");
    }

    /**
     * Builds count copies of the character; zero or a negative count yields an empty string.
     */
    private String repeat(char value, int count) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < count; i++) out.append(value);
        return out.toString();
    }

    private String repeat(String value, int count) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < count; i++) out.append(value);
        return out.toString();
    }

    /**
     * Locale.US keeps digits ASCII whatever the device locale; the pattern gives day/month/year
     * and 24-hour time.
     */
    private String currentDateLabel() {
        return new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US).format(new Date());
    }

    /**
     * Casts without checking key or value types; anything that is not a Map, including null,
     * becomes a new empty map, so lookups return null and callers use their defaults.
     */
    @SuppressWarnings("unchecked")
    private Map<String, Object> asMap(Object value) {
        if (value instanceof Map) {
            return (Map<String, Object>) value;
        }
        return new HashMap<>();
    }

    /**
     * Anything that is not a List, including null, becomes an empty list, so a receipt without
     * items simply prints no item lines.
     */
    @SuppressWarnings("unchecked")
    private List<Object> asList(Object value) {
        if (value instanceof List) {
            return (List<Object>) value;
        }
        return new ArrayList<>();
    }

    private String stringValue(Object value) {
        return stringValue(value, "");
    }

    /**
     * Both null and an empty toString() give the fallback; whitespace-only text is kept as it is.
     */
    private String stringValue(Object value, String fallback) {
        if (value == null) return fallback;
        String text = value.toString();
        return text.isEmpty() ? fallback : text;
    }

    /**
     * Numbers are truncated by intValue(), so 48.9 gives 48; text must be a plain integer, so "
     * 48" or null (read as "null") yields the fallback.
     */
    private int intValue(Object value, int fallback) {
        if (value instanceof Number) return ((Number) value).intValue();
        try {
            return Integer.parseInt(String.valueOf(value));
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * Accepts a Boolean, or text true/false, 1/0, yes/no in any case with surrounding spaces;
     * anything else, such as "on", gives the fallback.
     */
    private boolean boolValue(Object value, boolean fallback) {
        if (value instanceof Boolean) return (Boolean) value;
        if (value == null) return fallback;
        String text = value.toString().trim().toLowerCase(Locale.US);
        if ("true".equals(text) || "1".equals(text) || "yes".equals(text)) return true;
        if ("false".equals(text) || "0".equals(text) || "no".equals(text)) return false;
        return fallback;
    }
}
