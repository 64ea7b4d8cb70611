/*
 * Sends raw print bytes to a built-in Sunmi printer through the vendor's bound printer service.
 * print first calls connectedService, which binds if needed, waits on a latch that the connection
 * callback releases, and checks that a printer exists and reports a ready state. It then submits
 * the bytes and blocks until a result callback releases a second latch or the timeout passes. The
 * callback, connectedService and close share the bound flag and the cached service, and close
 * clears both so that a later print binds again.
 */
package com.sytadex.bluetoothagent;

import android.content.Context;
import android.os.RemoteException;
import android.util.Log;

import com.sunmi.peripheral.printer.InnerPrinterCallback;
import com.sunmi.peripheral.printer.InnerPrinterException;
import com.sunmi.peripheral.printer.InnerPrinterManager;
import com.sunmi.peripheral.printer.InnerResultCallback;
import com.sunmi.peripheral.printer.SunmiPrinterService;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

final class SunmiPrinterBackend {

    private static final long CONNECT_TIMEOUT_SECONDS = 10L;
    private static final long PRINT_TIMEOUT_SECONDS = 30L;

    private final Context context;
    /**
     * Volatile because the service callback replaces it from another thread while callers read it.
     */
    private volatile CountDownLatch connection = new CountDownLatch(1);
    private volatile SunmiPrinterService printerService;
    /**
     * Read and written only while holding this object's lock, in connectedService and close.
     */
    private boolean bound;

    private final InnerPrinterCallback callback = new InnerPrinterCallback() {
        @Override
        protected void onConnected(SunmiPrinterService service) {
            printerService = service;
            connection.countDown();
        }

        @Override
        protected void onDisconnected() {
            printerService = null;
            // A fresh latch means callers arriving after a disconnect wait for the next
            // onConnected instead of passing a latch that was already counted down.
            connection = new CountDownLatch(1);
        }
    };

    SunmiPrinterBackend(Context context) {
        this.context = context.getApplicationContext();
    }

    /** Prints raw bytes through the Sunmi printer service. */
    void print(byte[] bytes) throws Exception {
        SunmiPrinterService service = connectedService();
        CountDownLatch completed = new CountDownLatch(1);
        AtomicReference<Exception> failure = new AtomicReference<>();
        try {
            service.sendRAWData(bytes, new InnerResultCallback() {
                @Override
                public void onRunResult(boolean success) throws RemoteException {
                    // A false result records a rejection, but the latch is released either way so
                    // print stops waiting.
                    if (!success) {
                        failure.set(new IllegalStateException(
                                "Sunmi printer rejected the print job."));
                    }
                    completed.countDown();
                }

                @Override
                public void onReturnString(String result) throws RemoteException {
                    // Unused; the run/print callbacks carry completion.
                }

                @Override
                public void onRaiseException(int code, String message) throws RemoteException {
                    failure.set(new IllegalStateException(
                            "Sunmi printer error " + code + ": " + message));
                    completed.countDown();
                }

                @Override
                public void onPrintResult(int code, String message) throws RemoteException {
                    // A zero code does not release the latch, so a successful job completes only
                    // through onRunResult.
                    if (code != 0) {
                        failure.set(new IllegalStateException(
                                "Sunmi printer error " + code + ": " + message));
                        completed.countDown();
                    }
                }
            });
        } catch (RemoteException e) {
            // Unbinding clears the cached service, so the next call binds again and checks the
            // connection.
            close();
            throw e;
        }
        // If no callback arrives within 30 seconds this throws, even though the job may still be
        // running on the device.
        if (!completed.await(PRINT_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
            throw new IllegalStateException("Timed out waiting for the Sunmi printer.");
        }
        if (failure.get() != null) {
            throw failure.get();
        }
    }

    private SunmiPrinterService connectedService() throws Exception {
        CountDownLatch waitForConnection;
        // The lock covers only binding and capturing the latch; the wait below runs outside it, so
        // close and other callers are not blocked for up to 10 seconds.
        synchronized (this) {
            if (printerService != null) {
                return printerService;
            }
            if (!bound) {
                try {
                    bound = InnerPrinterManager.getInstance().bindService(context, callback);
                } catch (InnerPrinterException e) {
                    throw new IllegalStateException(
                            "Cannot connect to the Sunmi printer service.", e);
                }
                // A false return leaves bound false, so the next call tries to bind again.
                if (!bound) {
                    throw new IllegalStateException("Sunmi printer service is unavailable. "
                            + "Run this agent on a Sunmi POS device.");
                }
            }
            // The latch is captured under the lock; if a disconnect replaces it later, this caller
            // still waits on the old one, and the null check after the wait reports the
            // disconnect.
            waitForConnection = connection;
        }
        if (!waitForConnection.await(CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
            throw new IllegalStateException("Timed out connecting to the Sunmi printer service.");
        }
        SunmiPrinterService service = printerService;
        if (service == null) {
            throw new IllegalStateException("Sunmi printer service disconnected.");
        }
        try {
            if (!InnerPrinterManager.getInstance().hasPrinter(service)) {
                throw new IllegalStateException("No built-in Sunmi printer was found.");
            }
            // Status 1 passes, 4 is reported as out of paper, and any other value such as 3 gives
            // "not ready (status 3)".
            int state = service.updatePrinterState();
            if (state == 4) {
                throw new IllegalStateException("The Sunmi printer is out of paper.");
            }
            if (state != 1) {
                throw new IllegalStateException("Sunmi printer is not ready (status " + state + ").");
            }
            return service;
        } catch (RemoteException e) {
            throw new IllegalStateException("Could not check the Sunmi printer status.", e);
        }
    }

    /**
     * Does nothing when not bound; the finally block clears the flag and the service even if
     * unbinding throws, so the next call binds again.
     */
    synchronized void close() {
        if (!bound) {
            return;
        }
        try {
            InnerPrinterManager.getInstance().unBindService(context, callback);
        } catch (InnerPrinterException e) {
            Log.w("SunmiPrinterBackend", "Could not unbind Sunmi printer service", e);
        } finally {
            bound = false;
            printerService = null;
        }
    }
}
