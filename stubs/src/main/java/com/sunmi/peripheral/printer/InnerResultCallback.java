// Stand-in for Sunmi's printer library and built-in printer, which can't be had here.
package com.sunmi.peripheral.printer;

import android.os.RemoteException;

/** The outcome of one print job. */
public interface InnerResultCallback {
    void onRunResult(boolean success) throws RemoteException;

    void onReturnString(String result) throws RemoteException;

    void onRaiseException(int code, String message) throws RemoteException;

    void onPrintResult(int code, String message) throws RemoteException;
}
