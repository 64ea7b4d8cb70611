/*
 * Drives MainActivity under Robolectric as a user would, typing into its fields, clicking its
 * buttons and reading back the printers and status views. Saved printers are arranged beforehand
 * through SharedPreferences or BluetoothPrinters, and the activity is started afterwards so
 * onCreate shows them. Printing is checked against the stub printer's paper file. The HTTPS check
 * runs against a local HttpsServer whose certificate is first untrusted and then made the system
 * root.
 */
package com.sytadex.bluetoothagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.TextView;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Each job, done through the controls of the app's start. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;

    private void start() {
        // setup takes the activity from create through to visible, so onCreate has wired the
        // buttons and filled the printer list before a test reads it.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
    }

    private String text(int id) {
        return ((TextView) controller.get().findViewById(id)).getText().toString();
    }

    private void type(int id, String text) {
        ((TextView) controller.get().findViewById(id)).setText(text);
    }

    private void click(int id) {
        controller.get().findViewById(id).performClick();
    }

    /** Clicks the button and waits for its background job to show a status. */
    private String clickAndWait(int id) throws InterruptedException {
        // Clearing the status first means an empty view says the job has not reported yet.
        type(R.id.status, "");
        click(id);
        // Polls up to 600 times at 50 ms, about 30 seconds. The job posts its result through
        // runOnUiThread, which under Robolectric's paused main looper runs only when that looper
        // is idled.
        for (int i = 0; i < 600 && text(R.id.status).isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return text(R.id.status);
    }

    @Test
    public void showsALegacyPrinterAndMovesItToTheList() {
        context.getSharedPreferences(BluetoothPrinters.PREFS, Context.MODE_PRIVATE).edit()
                .putString("printer_bluetooth_mac", "aa-bb-cc-dd-ee-ff").commit();
        start();
        assertEquals("Bluetooth printer \u2014 AA:BB:CC:DD:EE:FF", text(R.id.printers));
        // Opening the screen also rewrote the legacy address into the bt_printers list, under the
        // default name.
        assertEquals("[{\"name\":\"Bluetooth printer\",\"mac\":\"AA:BB:CC:DD:EE:FF\"}]",
                context.getSharedPreferences(BluetoothPrinters.PREFS, Context.MODE_PRIVATE)
                        .getString("bt_printers", null));
    }

    @Test
    public void addsAPrinter() {
        start();
        type(R.id.printer_name, "Counter");
        // The add button accepts surrounding spaces and dashes and stores the address in
        // upper-case colon form.
        type(R.id.printer_mac, " aa-bb-cc-dd-ee-01 ");
        click(R.id.add_printer);
        assertEquals("Counter \u2014 AA:BB:CC:DD:EE:01", text(R.id.printers));
    }

    @Test
    public void removesAPrinter() {
        BluetoothPrinters.add(context, "Counter", "AA:BB:CC:DD:EE:01");
        BluetoothPrinters.add(context, "Kitchen", "11:22:33:44:55:66");
        start();
        type(R.id.printer_mac, "aa-BB-cc-DD-ee-01");
        click(R.id.remove_printer);
        assertEquals("Kitchen \u2014 11:22:33:44:55:66", text(R.id.printers));
    }

    @Test
    public void printsOnTheBuiltInPrinter() throws Exception {
        start();
        type(R.id.print_text, "Order 7 \u20ac");
        assertEquals("Printed", clickAndWait(R.id.print));
        // The euro sign shows the text reaches the paper as UTF-8, followed by the newline the
        // activity appends.
        assertEquals("Order 7 \u20ac\n", new String(Files.readAllBytes(
                new File(context.getFilesDir(), "sunmi-printer.bin").toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void checksTheHttpsConnection() throws Exception {
        File keys = AgentTlsTest.localhostKeys(folder.getRoot());
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keys)) {
            store.load(in, AgentTlsTest.PASSWORD.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("PKIX");
        keyManagers.init(store, AgentTlsTest.PASSWORD.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        // Port 0 lets the OS pick a free port, which getAddress reads back when the URL is typed.
        HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            // A length of -1 sends 204 with no body, so the status reads "HTTP 204".
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        try {
            start();
            type(R.id.server_url, "https://localhost:" + server.getAddress().getPort() + "/");
            // Neither the system roots nor the bundled root know the server's certificate.
            assertTrue(clickAndWait(R.id.check_connection).contains("Trust anchor"));
            AgentTlsTest.trustAsSystemRoots(keys);
            try {
                assertEquals("HTTP 204", clickAndWait(R.id.check_connection));
            } finally {
                // Restored in finally so a failed assertion does not leave the test key trusted
                // for later tests.
                AgentTlsTest.trustAsSystemRoots(null);
            }
        } finally {
            server.stop(0);
        }
    }
}
