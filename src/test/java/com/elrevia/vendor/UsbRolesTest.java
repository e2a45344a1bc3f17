/*
 * Checks the order in which UsbRoles.roleOf weighs the evidence for a device. Each case registers
 * an InputDevice with the InputManager shadow under a vendor and product id, and then asks for the
 * role of a USB device with the same ids. Every case uses its own ids and input id, so earlier
 * registrations do not leak into later cases. The assertions show touch winning over all else, the
 * 0x1A86 vendor winning over a keyboard, and a gamepad being other.
 */
package com.elrevia.vendor;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.view.InputDevice;

import com.elrevia.vendor.standin.StandInUsb;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class UsbRolesTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * A device with a single HID interface and one interrupt IN endpoint, so its class alone
     * cannot tell a keypad from a gamepad.
     */
    private static UsbDevice hid(String name, int vendorId, int productId) {
        return StandInUsb.device(name, vendorId, productId, "HID",
                StandInUsb.itf(0, UsbConstants.USB_CLASS_HID, 0,
                        new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, 8, 10)));
    }

    @Test
    public void rolesFollowTheirPrecedence() {
        // A serial scanner that Android also enumerates as a touchscreen is touch.
        StandInUsb.addInputDevice(ctx, 1, StandInUsb.SCANNER_VENDOR, StandInUsb.SCANNER_PRODUCT,
                InputDevice.SOURCE_TOUCHSCREEN);
        // scanner() has the same vendor and product ids as input device 1, so the touchscreen
        // source applies to it.
        assertEquals(UsbRoles.TOUCH, UsbRoles.roleOf(StandInUsb.scanner()));

        // Every device of the WCH vendor is a scanner, even a HID keyboard.
        StandInUsb.addInputDevice(ctx, 2, 0x1A86, 0x0001, InputDevice.SOURCE_KEYBOARD);
        // The product id differs from SCANNER_PRODUCT, which shows that the vendor id alone makes
        // a device a scanner.
        assertEquals(UsbRoles.SCANNER, UsbRoles.roleOf(hid("/dev/bus/usb/001/010", 0x1A86, 0x0001)));

        // A gamepad shares the button class with a keyboard but is not one.
        StandInUsb.addInputDevice(ctx, 3, 0x1111, 0x0002, InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK);
        assertEquals(UsbRoles.OTHER, UsbRoles.roleOf(hid("/dev/bus/usb/001/011", 0x1111, 0x0002)));

        // A keyboard with a mouse is a keypad: the mouse shares the pointer class with touch.
        StandInUsb.addInputDevice(ctx, 6, 0x4444, 0x0005, InputDevice.SOURCE_KEYBOARD | InputDevice.SOURCE_MOUSE);
        // The mouse source does not count as touch, so the keyboard source decides.
        assertEquals(UsbRoles.KEYPAD, UsbRoles.roleOf(hid("/dev/bus/usb/001/014", 0x4444, 0x0005)));

        // A keyboard that also reports touch is touch, and never held as a keypad.
        StandInUsb.addInputDevice(ctx, 4, 0x2222, 0x0003, InputDevice.SOURCE_KEYBOARD | InputDevice.SOURCE_STYLUS);
        UsbDevice touchKeyboard = hid("/dev/bus/usb/001/012", 0x2222, 0x0003);
        assertEquals(UsbRoles.TOUCH, UsbRoles.roleOf(touchKeyboard));
        assertFalse(UsbRoles.isKeyboard(touchKeyboard));

        // The keyboard on its own is a keypad.
        StandInUsb.addInputDevice(ctx, 5, 0x3333, 0x0004, InputDevice.SOURCE_KEYBOARD);
        assertEquals(UsbRoles.KEYPAD, UsbRoles.roleOf(hid("/dev/bus/usb/001/013", 0x3333, 0x0004)));
    }
}
