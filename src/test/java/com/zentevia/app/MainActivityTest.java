package com.zentevia.app;

import static android.Manifest.permission.BLUETOOTH_CONNECT;
import static android.Manifest.permission.BLUETOOTH_SCAN;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowApplication;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String PRINTER = "com.zentevia.app/printer";
    private static final String LOGIN = "com.zentevia.app/login_prefs";
    private static final String APP = "com.zentevia.app/app_prefs";
    private static final String SYSTEM = "com.zentevia.app/system";
    private static final String ADDRESS = "00:11:22:33:AA:BB";

    private DartSide dart;
    private ShadowApplication application;

    @Before
    public void launch() {
        dart = new DartSide();
        application = shadowOf(RuntimeEnvironment.getApplication());
    }

    @Test
    public void startsWithItsResourcesAndServesEachChannel() {
        assertEquals("Zentevia", dart.activity.getTitle().toString());
        assertEquals(R.style.LaunchTheme, (int) shadowOf(dart.activity).callGetThemeResId());

        application.grantPermissions(BLUETOOTH_CONNECT, BLUETOOTH_SCAN);
        assertEquals("BLUETOOTH_OFF", dart.call(PRINTER, "listPairedPrinters", null).code);
        assertEquals("success", dart.call(LOGIN, "loadLoginPrefs", null).code);
        assertEquals("success", dart.call(APP, "loadAppPrefs", null).code);
        assertEquals(false, dart.call(SYSTEM, "openUrl", null).value);
        for (String channel : List.of(PRINTER, LOGIN, APP, SYSTEM)) {
            assertEquals("notImplemented", dart.call(channel, "unknown", null).code);
        }
    }

    @Test
    public void loginPrefsAreRememberedUntilCleared() {
        Map<String, Object> login = Map.of(
                "server_url", "https://pos.zentevia.test", "tenant_slug", "toko-maju");
        assertEquals(true, dart.call(LOGIN, "saveLoginPrefs", login).value);
        assertEquals(Map.of("remember", true, "server_url", "https://pos.zentevia.test",
                "tenant_slug", "toko-maju"), dart.call(LOGIN, "loadLoginPrefs", null).value);

        assertEquals(true, dart.call(LOGIN, "clearLoginPrefs", null).value);
        assertEquals(Map.of("remember", false, "server_url", "", "tenant_slug", ""),
                dart.call(LOGIN, "loadLoginPrefs", null).value);
    }

    @Test
    public void appPrefsComeBackWithFallbacksForWhatIsMissingOrMistyped() {
        Map<String, Object> fallbacks = Map.of(
                "printer_name", "", "printer_address", "", "auto_print", true, "paper_width", 32);
        assertEquals(fallbacks, dart.call(APP, "loadAppPrefs", null).value);

        Map<String, Object> saved = Map.of("printer_name", "Kasir 58",
                "printer_address", ADDRESS, "auto_print", false, "paper_width", 48);
        assertEquals(true, dart.call(APP, "saveAppPrefs", saved).value);
        assertEquals(saved, dart.call(APP, "loadAppPrefs", null).value);

        dart.call(APP, "saveAppPrefs", Map.of("auto_print", "maybe", "paper_width", "wide"));
        assertEquals(fallbacks, dart.call(APP, "loadAppPrefs", null).value);

        dart.call(APP, "saveAppPrefs", Map.of("auto_print", " No ", "paper_width", 58.9));
        assertEquals(Map.of("printer_name", "", "printer_address", "", "auto_print", false,
                "paper_width", 58), dart.call(APP, "loadAppPrefs", null).value);
    }

    @Test
    public void openUrlStartsAViewIntentOrAnswersFalse() {
        assertEquals(true, dart.call(SYSTEM, "openUrl", Map.of("url", " https://zentevia.test/a ")).value);
        Intent intent = shadowOf(dart.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("https://zentevia.test/a"), intent.getData());

        assertEquals(false, dart.call(SYSTEM, "openUrl", Map.of("url", "  ")).value);

        application.checkActivities(true);
        assertEquals(false, dart.call(SYSTEM, "openUrl", Map.of("url", "https://zentevia.test")).value);
    }

    @Test
    public void listPairedPrintersLabelsEachBondedDeviceWhileBluetoothIsOn() {
        application.grantPermissions(BLUETOOTH_CONNECT, BLUETOOTH_SCAN);
        assertEquals("BLUETOOTH_OFF", dart.call(PRINTER, "listPairedPrinters", null).code);

        dart.pair(ADDRESS, "Kasir 58");
        dart.pair("00:11:22:33:AA:CC", " ");
        Set<Object> printers = Set.of(Map.of("name", "Kasir 58", "address", ADDRESS),
                Map.of("name", "Bluetooth Printer", "address", "00:11:22:33:AA:CC"));
        assertEquals(printers,
                new HashSet<>((List<?>) dart.call(PRINTER, "listPairedPrinters", null).value));
    }

    @Test
    public void printReceiptSendsTheEscPosReceiptToThePrinter() throws Exception {
        application.grantPermissions(BLUETOOTH_CONNECT, BLUETOOTH_SCAN);
        dart.pair(ADDRESS, "Kasir 58");
        Map<String, Object> receipt = Map.of("store_name", "Toko Maju", "invoice_no", "INV-7",
                "date_label", "16/12/2026 10:30", "subtotal_label", "Rp 30.000",
                "discount_label", "Rp 0", "total_label", "Rp 30.000",
                "items", List.of(Map.of("name", "Kopi Susu Gula Aren Ukuran Besar Sekali",
                        "qty_price", "2 x Rp 15.000", "total_label", "Rp 30.000")));
        assertEquals("NO_PRINTER", dart.call(PRINTER, "printReceipt", Map.of("receipt", receipt)).code);

        DartSide.Answer[] answer = new DartSide.Answer[1];
        byte[] printed = DartSide.printed(ADDRESS, () -> {
            answer[0] = dart.call(
                    PRINTER, "printReceipt", Map.of("address", ADDRESS, "receipt", receipt));
            // The UI thread is handed back before the printer is reached.
            assertNull(answer[0].code);
            answer[0].await();
        });
        assertEquals("success", answer[0].code);
        assertEquals(String.join("\r\n",
                "\u001B@\u001Ba\u0001\u001BE\u0001Toko Maju",
                "\u001BE\u0000",
                "--------------------------------",
                "\u001Ba\u0000Invoice                    INV-7",
                "Tanggal         16/12/2026 10:30",
                "Pelanggan                   Umum",
                "Bayar                      Tunai",
                "--------------------------------",
                "Kopi Susu Gula Aren Ukuran Besar",
                "2 x Rp 15.000          Rp 30.000",
                "--------------------------------",
                "Subtotal               Rp 30.000",
                "\u001BE\u0001TOTAL                  Rp 30.000",
                "\u001BE\u0000--------------------------------",
                "\u001Ba\u0001Terima kasih",
                "\u001Bd\u0003"), new String(printed, StandardCharsets.ISO_8859_1));
    }

    @Test
    public void bluetoothCallsWaitForPermissionAndFailWhenDenied() {
        DartSide.Answer first = dart.call(PRINTER, "listPairedPrinters", null);
        PermissionsRequest request = shadowOf(dart.activity).getLastRequestedPermission();
        assertEquals(List.of(BLUETOOTH_CONNECT, BLUETOOTH_SCAN), List.of(request.requestedPermissions));
        assertEquals("PERMISSION_BUSY", dart.call(PRINTER, "printReceipt", null).code);
        assertNull(first.code);

        application.grantPermissions(BLUETOOTH_CONNECT, BLUETOOTH_SCAN);
        dart.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PERMISSION_GRANTED, PERMISSION_GRANTED});
        assertEquals("BLUETOOTH_OFF", first.code);

        application.denyPermissions(BLUETOOTH_CONNECT, BLUETOOTH_SCAN);
        DartSide.Answer denied = dart.call(PRINTER, "listPairedPrinters", null);
        dart.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PERMISSION_DENIED, PERMISSION_DENIED});
        assertEquals("BLUETOOTH_PERMISSION", denied.code);
    }
}
