package com.elrevia.vendor;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.view.InputDevice;

/**
 * Classifies attached USB devices into a role:
 *   touch   — device Android already enumerates as a touch/stylus InputDevice.
 *   scanner — serial device (WCH vendor, CDC communication or CDC data class).
 *   keypad  — HID device Android enumerates as a keyboard.
 *   other   — anything else.
 */
final class UsbRoles {
    static final String TOUCH   = "touch";
    static final String SCANNER = "scanner";
    static final String KEYPAD  = "keypad";
    static final String OTHER   = "other";

    /**
     * A device counts as touch if its sources share any device bit with this mask. Source-class
     * bits are left out, since a mouse shares the pointer class with a touchscreen.
     */
    private static final int TOUCH_SOURCES = InputDevice.SOURCE_TOUCHSCREEN
            | InputDevice.SOURCE_STYLUS
            | InputDevice.SOURCE_TOUCHPAD
            | InputDevice.SOURCE_TOUCH_NAVIGATION;

    private static final int VENDOR_WCH = 0x1A86;

    private UsbRoles() {}

    static boolean hasHidInterface(UsbDevice dev) {
        for (int i = 0; i < dev.getInterfaceCount(); i++) {
            if (dev.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_HID) return true;
        }
        return false;
    }

    static boolean isSerial(UsbDevice dev) {
        // Every device from this vendor counts as serial, whatever its class.
        if (dev.getVendorId() == VENDOR_WCH) return true;
        if (dev.getDeviceClass() == UsbConstants.USB_CLASS_COMM) return true;
        for (int i = 0; i < dev.getInterfaceCount(); i++) {
            int cls = dev.getInterface(i).getInterfaceClass();
            if (cls == UsbConstants.USB_CLASS_COMM || cls == UsbConstants.USB_CLASS_CDC_DATA) return true;
        }
        return false;
    }

    static boolean isTouch(UsbDevice dev) {
        return matchesSource(dev, TOUCH_SOURCES);
    }

    static boolean isKeyboard(UsbDevice dev) {
        if (!hasHidInterface(dev)) return false;
        // A device that also reports touch sources is never treated as a keyboard, so it is not
        // held awake.
        if (isTouch(dev)) return false;
        return matchesSource(dev, InputDevice.SOURCE_KEYBOARD);
    }

    static String roleOf(UsbDevice dev) {
        // Order sets precedence: touch beats scanner, and scanner beats keypad. A CDC device that
        // also types is reported as scanner.
        if (isTouch(dev)) return TOUCH;
        if (isSerial(dev)) return SCANNER;
        if (isKeyboard(dev)) return KEYPAD;
        return OTHER;
    }

    // True if a non-virtual InputDevice with the same vendor/product id reports any of the given sources,
    // compared without their class bits.
    private static boolean matchesSource(UsbDevice dev, int sourceMask) {
        int vid = dev.getVendorId(), pid = dev.getProductId();
        try {
            for (int id : InputDevice.getDeviceIds()) {
                InputDevice d = InputDevice.getDevice(id);
                if (d == null || d.isVirtual()) continue;
                if (d.getVendorId() == vid && d.getProductId() == pid
                        && (d.getSources() & sourceMask & ~InputDevice.SOURCE_CLASS_MASK) != 0) return true;
            }
        } catch (Exception ignored) {}
        return false;
    }
}
