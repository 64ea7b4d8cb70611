/*
 * Pins down how BluetoothPrinters reads and writes its SharedPreferences. The bt_printers JSON
 * list wins over two older single-address keys, addresses come out in upper-case colon form,
 * malformed ones are ignored, and adding a known address again changes that entry in place.
 * Robolectric gives each test a fresh application, so prefs starts empty.
 */
package com.sytadex.bluetoothagent;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BluetoothPrintersTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs =
            context.getSharedPreferences(BluetoothPrinters.PREFS, Context.MODE_PRIVATE);

    private List<String> labels() {
        List<String> labels = new ArrayList<>();
        for (BluetoothPrinters.Printer printer : BluetoothPrinters.list(context)) {
            labels.add(printer.label());
        }
        return labels;
    }

    @Test
    public void legacyKeysAreReadOnlyWhenNoPrinterIsSaved() {
        // With only the smartprint key set, its dash form is normalised and the default name is
        // used.
        prefs.edit().putString("smartprint_bluetooth_mac", "11-22-33-44-55-66").commit();
        assertEquals(List.of("Bluetooth printer \u2014 11:22:33:44:55:66"), labels());

        // When both legacy keys are present, printer_bluetooth_mac is the one shown.
        prefs.edit().clear().putString("printer_bluetooth_mac", "aa:bb:cc:dd:ee:ff")
                .putString("smartprint_bluetooth_mac", "11:22:33:44:55:66").commit();
        assertEquals(List.of("Bluetooth printer \u2014 AA:BB:CC:DD:EE:FF"), labels());

        prefs.edit().putString("bt_printers", "[{\"name\":\"Bar\",\"mac\":\"01:02:03:04:05:06\"}]")
                .commit();
        assertEquals(List.of("Bar \u2014 01:02:03:04:05:06"), labels());
    }

    @Test
    public void addDropsInvalidAddressesAndRenamesKnownOnesInPlace() {
        BluetoothPrinters.add(context, "Counter", "AA:BB:CC:DD:EE:01");
        BluetoothPrinters.add(context, "Kitchen", "AA:BB:CC:DD:EE:02");
        BluetoothPrinters.add(context, "Broken", "AA:BB:CC:DD:EE");
        BluetoothPrinters.add(context, "Broken", "GG:BB:CC:DD:EE:03");
        // A blank name for a known address, given in lower-case dash form, resets that entry to
        // the default name instead of adding a second entry, so Counter becomes "Bluetooth
        // printer".
        BluetoothPrinters.add(context, " ", "aa-bb-cc-dd-ee-01");
        assertEquals(List.of("Bluetooth printer \u2014 AA:BB:CC:DD:EE:01",
                "Kitchen \u2014 AA:BB:CC:DD:EE:02"), labels());
    }

    @Test
    public void removeDropsEveryCopyAndEntriesWithoutAnAddressAreSkipped() {
        prefs.edit().putString("bt_printers", "[{\"name\":\"A\",\"mac\":\"aa-bb-cc-dd-ee-01\"},"
                + "{\"name\":\"No address\"}, 7, {\"name\":\"B\",\"mac\":\"11:22:33:44:55:66\"},"
                + "{\"name\":\"A again\",\"mac\":\"AA:BB:CC:DD:EE:01\"}]").commit();
        // Three of five entries are listed: the one without a mac and the bare 7 are skipped,
        // while both spellings of the ...:01 address are kept.
        assertEquals(3, labels().size());
        BluetoothPrinters.remove(context, "Aa:bB:cC:dD:eE:01");
        assertEquals(List.of("B \u2014 11:22:33:44:55:66"), labels());
    }
}
