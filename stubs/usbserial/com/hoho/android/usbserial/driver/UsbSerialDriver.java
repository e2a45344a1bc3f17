/*
 * Stand-in for the usb-serial-for-android library, which no registry that these machines reach
 * serves. Written from its caller (UsbSerialScanner) and the USB CDC class specification.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

import java.util.Collections;
import java.util.List;

/** A driver for one attached device, with its one serial port. */
public abstract class UsbSerialDriver {

    private final UsbDevice device;
    private final List<UsbSerialPort> ports;

    UsbSerialDriver(UsbDevice device, boolean cdcControl) {
        this.device = device;
        // Always exactly one port here, while the library's CDC driver can list several ports for
        // a multi-port device.
        this.ports = Collections.singletonList(new UsbSerialPort(device, cdcControl));
    }

    public UsbDevice getDevice() {
        return device;
    }

    public List<UsbSerialPort> getPorts() {
        return ports;
    }
}
