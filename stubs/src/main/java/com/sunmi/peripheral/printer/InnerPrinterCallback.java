// Stand-in for Sunmi's printer library and built-in printer, which can't be had here.
package com.sunmi.peripheral.printer;

/** Told by {@link InnerPrinterManager} when the printer service connects or disconnects. */
public abstract class InnerPrinterCallback {
    protected abstract void onConnected(SunmiPrinterService service);

    protected abstract void onDisconnected();
}
