// Stand-in for Sunmi's printer library and built-in printer, which can't be had here.
package com.sunmi.peripheral.printer;

/** A failure to bind or unbind the printer service. */
public class InnerPrinterException extends Exception {
}
