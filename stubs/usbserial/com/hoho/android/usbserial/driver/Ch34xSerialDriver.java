/*
 * Stand-in for the usb-serial-for-android library, which no registry that these machines reach
 * serves. Written from its caller (UsbSerialScanner) and the USB CDC class specification.
 *
 * The CH34x chip's vendor-specific line setup (baud rate, DTR, RTS) is a device protocol that is
 * not rebuilt here: the port claims the interface that holds the bulk endpoints and reads from it
 * like the CDC one, and leaves the line as the chip has it.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

/** A CH34x USB-serial bridge. */
public class Ch34xSerialDriver extends UsbSerialDriver {

    public Ch34xSerialDriver(UsbDevice device) {
        super(device, false);
    }
}
