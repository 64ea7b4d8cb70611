/*
 * Keeps a list of Bluetooth printers, each a name and a MAC address, as a JSON array string in the
 * private "agent" SharedPreferences. list parses that string and, when it yields nothing, imports
 * one printer from older keys; add and remove read through list, edit the returned copy and write
 * the whole array back with save. list, add and remove are synchronized on the class, so their
 * read-modify-write steps do not interleave within this process. MACs are normalized to
 * colon-separated upper case before comparison and storage.
 */
package com.sytadex.bluetoothagent;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class BluetoothPrinters {
    static final String PREFS = "agent";
    private static final String KEY = "bt_printers";

    private BluetoothPrinters() {}

    static synchronized List<Printer> list(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        List<Printer> result = new ArrayList<>();
        try {
            // If the stored string is not a JSON array, the constructor throws into the empty
            // catch and leaves the result empty, so the migration below may run.
            JSONArray array = new JSONArray(prefs.getString(KEY, "[]"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                if (item == null) continue;
                // MACs read back are normalized but not validated, so a stored non-empty malformed
                // value is still listed.
                String mac = normalize(item.optString("mac", ""));
                if (!mac.isEmpty()) {
                    result.add(new Printer(item.optString("name", "Bluetooth printer"), mac));
                }
            }
        } catch (Exception ignored) {}

        // Migrate a single printer stored under the older preference keys.
        if (result.isEmpty()) {
            // printer_bluetooth_mac takes precedence over smartprint_bluetooth_mac; the migrated
            // entry is saved so later calls find it under the new key.
            String old = normalize(prefs.getString("printer_bluetooth_mac", ""));
            if (old.isEmpty()) old = normalize(prefs.getString("smartprint_bluetooth_mac", ""));
            if (!old.isEmpty()) {
                result.add(new Printer("Bluetooth printer", old));
                save(context, result);
            }
        }
        return result;
    }

    static synchronized void add(Context context, String name, String mac) {
        String normalized = normalize(mac);
        // Invalid addresses are dropped silently; for example, "aa-bb-cc-dd-ee-ff" normalizes to
        // "AA:BB:CC:DD:EE:FF" and passes.
        if (!valid(normalized)) return;
        List<Printer> printers = list(context);
        for (int i = 0; i < printers.size(); i++) {
            // A matching MAC replaces the entry in place, so it keeps its position but takes the
            // new name.
            if (printers.get(i).mac.equalsIgnoreCase(normalized)) {
                printers.set(i, new Printer(name, normalized));
                save(context, printers);
                return;
            }
        }
        printers.add(new Printer(name, normalized));
        save(context, printers);
    }

    static synchronized void remove(Context context, String mac) {
        String normalized = normalize(mac);
        List<Printer> printers = list(context);
        // Walks backwards so that removing an index does not shift the entries still to be
        // visited; every duplicate goes, and the list is saved even when nothing matched.
        for (int i = printers.size() - 1; i >= 0; i--) {
            if (printers.get(i).mac.equalsIgnoreCase(normalized)) printers.remove(i);
        }
        save(context, printers);
    }

    static String normalize(String mac) {
        // Locale.US keeps upper-casing independent of the device locale; null becomes an empty
        // string.
        return (mac == null ? "" : mac.trim().replace('-', ':')).toUpperCase(Locale.US);
    }

    static boolean valid(String mac) {
        return normalize(mac).matches("([0-9A-F]{2}:){5}[0-9A-F]{2}");
    }

    private static void save(Context context, List<Printer> printers) {
        JSONArray array = new JSONArray();
        for (Printer printer : printers) {
            try {
                JSONObject item = new JSONObject();
                // A null name is stored as empty, and label() later shows the default text for it.
                item.put("name", printer.name == null ? "" : printer.name);
                item.put("mac", printer.mac);
                array.put(item);
            } catch (Exception ignored) {}
        }
        // apply() writes to disk asynchronously but updates the in-memory preferences at once, so
        // an immediate list() sees the new value.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putString(KEY, array.toString()).apply();
    }

    static final class Printer {
        final String name;
        final String mac;

        Printer(String name, String mac) {
            this.name = name;
            this.mac = mac;
        }

        String label() {
            // Blank names fall back to "Bluetooth printer"; output looks like "Desk —
            // AA:BB:CC:DD:EE:FF".
            return (name == null || name.trim().isEmpty() ? "Bluetooth printer" : name.trim())
                    + " \u2014 " + mac;
        }
    }
}
