// Stand-in for Sunmi's printer library and built-in printer, which can't be had here.
package com.sunmi.peripheral.printer;

import android.content.Context;
import android.os.RemoteException;
import android.os.TransactionTooLargeException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Binds the built-in printer. Its paper is the file sunmi-printer.bin in the context's files
 * folder: each job's bytes are appended to it. As over a binder, a job over 1 MiB fails with
 * TransactionTooLargeException.
 */
public class InnerPrinterManager {
    private static final InnerPrinterManager INSTANCE = new InnerPrinterManager();

    public static InnerPrinterManager getInstance() {
        return INSTANCE;
    }

    /** Connects at once: the callback has the printer before this returns. */
    public boolean bindService(Context context, InnerPrinterCallback callback)
            throws InnerPrinterException {
        // This calls onConnected before returning, unlike Sunmi's library, where bindService
        // returns first and the service connects later through Android service binding.
        callback.onConnected(new BuiltInPrinter(new File(context.getFilesDir(), "sunmi-printer.bin")));
        return true;
    }

    public void unBindService(Context context, InnerPrinterCallback callback)
            throws InnerPrinterException {
        callback.onDisconnected();
    }

    public boolean hasPrinter(SunmiPrinterService service) {
        return service instanceof BuiltInPrinter;
    }

    private static final class BuiltInPrinter implements SunmiPrinterService {
        private final File paper;

        BuiltInPrinter(File paper) {
            this.paper = paper;
        }

        @Override
        public int updatePrinterState() {
            // Always 1 here, whatever the paper file's state, where the real service reports the
            // printer's current status.
            return 1;
        }

        @Override
        public synchronized void sendRAWData(byte[] data, InnerResultCallback callback)
                throws RemoteException {
            if (data.length > 1 << 20) {
                throw new TransactionTooLargeException();
            }
            try (FileOutputStream out = new FileOutputStream(paper, true)) {
                out.write(data);
            } catch (IOException e) {
                callback.onRaiseException(-1, e.getMessage());
                return;
            }
            callback.onRunResult(true);
        }
    }
}
