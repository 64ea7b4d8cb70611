// Stand-in for Sunmi's printer library and built-in printer, which can't be had here.
package com.sunmi.peripheral.printer;

import android.os.RemoteException;

/** The printer service that {@link InnerPrinterManager} hands to its callback. */
public interface SunmiPrinterService {
    /** 1 when the printer is ready. */
    int updatePrinterState() throws RemoteException;

    void sendRAWData(byte[] data, InnerResultCallback callback) throws RemoteException;
}
