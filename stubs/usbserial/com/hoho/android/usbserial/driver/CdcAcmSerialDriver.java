/*
 * Stand-in for the usb-serial-for-android library, which no registry that these machines reach
 * serves. Written from its caller (UsbSerialScanner) and the USB CDC class specification.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

/** A CDC-ACM virtual COM port: line setup goes to its communication interface. */
public class CdcAcmSerialDriver extends UsbSerialDriver {

    public CdcAcmSerialDriver(UsbDevice device) {
        super(device, true);
    }
}
