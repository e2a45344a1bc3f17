/*
 * Stand-in for the usb-serial-for-android library, which no registry that these machines reach
 * serves. Written from its caller (UsbSerialScanner) and the USB CDC class specification.
 */
package com.hoho.android.usbserial.driver;

import java.util.HashMap;
import java.util.Map;

/** Maps vendor:product ids to the driver class that serves such a device. */
public class ProbeTable {

    private final Map<String, Class<? extends UsbSerialDriver>> drivers = new HashMap<>();

    /**
     * Returns nothing here, while the library's addProduct returns the table itself so calls can
     * be chained.
     */
    public void addProduct(int vendorId, int productId, Class<? extends UsbSerialDriver> driver) {
        drivers.put(vendorId + ":" + productId, driver);
    }

    Class<? extends UsbSerialDriver> findDriver(int vendorId, int productId) {
        return drivers.get(vendorId + ":" + productId);
    }
}
