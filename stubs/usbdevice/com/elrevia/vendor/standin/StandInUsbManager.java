/*
 * Stand-in for the USB host: these machines have no USB devices, so tests and the start run
 * against Robolectric's UsbManager, which this shadow extends to remember which connection
 * openDevice returned for which device, so a stand-in device can send to it.
 */
package com.elrevia.vendor.standin;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

@Implements(UsbManager.class)
public class StandInUsbManager extends ShadowUsbManager {

    private final Map<String, UsbDeviceConnection> opened = new ConcurrentHashMap<>();

    @Implementation
    @Override
    protected UsbDeviceConnection openDevice(UsbDevice device) {
        UsbDeviceConnection c = super.openDevice(device);
        opened.put(device.getDeviceName(), c);
        return c;
    }

    /** The connection last opened to the device, or null. */
    UsbDeviceConnection connectionOf(UsbDevice device) {
        return opened.get(device.getDeviceName());
    }
}
