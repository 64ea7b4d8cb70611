/*
 * Builds the agent's single screen from the layout and wires its four buttons. Adding and removing
 * saved printers rewrite the list at once on the main thread. Printing and the HTTPS check run as
 * background jobs, and whatever string each returns, or its error's message, lands in the status
 * view. One SunmiPrinterBackend is made in onCreate, shared by every print job and closed in
 * onDestroy.
 */
package com.sytadex.bluetoothagent;

import android.app.Activity;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import javax.net.ssl.HttpsURLConnection;

/** The agent's one screen: the saved printers, a print on the built-in printer and an HTTPS check. */
public final class MainActivity extends Activity {
    private SunmiPrinterBackend backend;
    private TextView printers;
    private TextView status;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        backend = new SunmiPrinterBackend(this);
        printers = findViewById(R.id.printers);
        status = findViewById(R.id.status);
        EditText name = findViewById(R.id.printer_name);
        EditText mac = findViewById(R.id.printer_mac);
        EditText printText = findViewById(R.id.print_text);
        EditText serverUrl = findViewById(R.id.server_url);

        findViewById(R.id.add_printer).setOnClickListener(v -> {
            BluetoothPrinters.add(this, name.getText().toString(), mac.getText().toString());
            showPrinters();
        });
        findViewById(R.id.remove_printer).setOnClickListener(v -> {
            BluetoothPrinters.remove(this, mac.getText().toString());
            showPrinters();
        });
        findViewById(R.id.print).setOnClickListener(v -> {
            // The text is read and encoded on the main thread before the job starts, with a
            // newline added, so "Order 7 €" becomes its UTF-8 bytes followed by a line feed.
            byte[] bytes = (printText.getText() + "\n").getBytes(StandardCharsets.UTF_8);
            inBackground(() -> {
                backend.print(bytes);
                return getString(R.string.printed);
            });
        });
        findViewById(R.id.check_connection).setOnClickListener(v -> {
            String url = serverUrl.getText().toString();
            inBackground(() -> {
                // An http: URL opens a plain HttpURLConnection, so the cast throws; like any
                // failure in the job, its message becomes the status text.
                HttpsURLConnection connection = (HttpsURLConnection) new URL(url).openConnection();
                try {
                    AgentTls.configure(connection, this);
                    // getResponseCode sends the request, and the finally disconnects even when the
                    // handshake or the request throws.
                    return getString(R.string.http_status, connection.getResponseCode());
                } finally {
                    connection.disconnect();
                }
            });
        });
        showPrinters();
    }

    private void showPrinters() {
        StringBuilder text = new StringBuilder();
        for (BluetoothPrinters.Printer printer : BluetoothPrinters.list(this)) {
            text.append(printer.label()).append('\n');
        }
        // trim drops the last newline, so an empty list shows as empty text.
        printers.setText(text.toString().trim());
    }

    /** Runs the job off the main thread, then shows its result or its error's message. */
    private void inBackground(Callable<String> job) {
        new Thread(() -> {
            String message;
            try {
                message = job.call();
            } catch (Exception e) {
                // Only the message is shown, and it may be null.
                message = e.getMessage();
            }
            // A lambda can capture only an effectively final local, and message is assigned in two
            // branches, so it is copied first.
            String shown = message;
            runOnUiThread(() -> status.setText(shown));
        }).start();
    }

    @Override
    protected void onDestroy() {
        backend.close();
        super.onDestroy();
    }
}
