/*
 * Stand-in for the usb-serial-for-android library, which no registry that these machines reach
 * serves. Written from its caller (UsbSerialScanner) and the USB CDC class specification.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

/** Finds a driver for each attached device that its probe table lists or that speaks CDC. */
public class UsbSerialProber {

    private final ProbeTable table;

    public UsbSerialProber(ProbeTable table) {
        this.table = table;
    }

    /** Lists no ids: CDC devices are found by their interfaces. */
    public static ProbeTable getDefaultProbeTable() {
        // Empty here, while the library's default table lists the vendor and product ids of the
        // chips it supports, CH34x among them.
        return new ProbeTable();
    }

    public List<UsbSerialDriver> findAllDrivers(UsbManager usb) {
        List<UsbSerialDriver> drivers = new ArrayList<>();
        for (UsbDevice dev : usb.getDeviceList().values()) {
            UsbSerialDriver drv = probeDevice(dev);
            if (drv != null) drivers.add(drv);
        }
        return drivers;
    }

    private UsbSerialDriver probeDevice(UsbDevice dev) {
        Class<? extends UsbSerialDriver> cls = table.findDriver(dev.getVendorId(), dev.getProductId());
        if (cls != null) {
            try {
                return cls.getConstructor(UsbDevice.class).newInstance(dev);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create " + cls.getSimpleName(), e);
            }
        }
        for (int i = 0; i < dev.getInterfaceCount(); i++) {
            int itfClass = dev.getInterface(i).getInterfaceClass();
            if (itfClass == UsbConstants.USB_CLASS_COMM || itfClass == UsbConstants.USB_CLASS_CDC_DATA) {
                return new CdcAcmSerialDriver(dev);
            }
        }
        return null;
    }
}
