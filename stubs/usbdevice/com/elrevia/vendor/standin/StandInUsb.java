/*
 * Stand-in USB devices: these machines have no USB devices, so tests and the start attach these
 * to Robolectric's UsbManager. A CDC serial barcode scanner (vendor 0x1A86, product 0x5723) and a
 * HID keypad, with the InputDevice that Android would enumerate for the keypad.
 */
package com.elrevia.vendor.standin;

import android.content.Context;
import android.hardware.input.InputManager;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbManager;
import android.view.InputDevice;

import org.robolectric.shadow.api.Shadow;

import static org.robolectric.Shadows.shadowOf;

public final class StandInUsb {

    public static final int SCANNER_VENDOR = 0x1A86;
    public static final int SCANNER_PRODUCT = 0x5723;
    public static final int KEYPAD_VENDOR = 0x1C4F;
    public static final int KEYPAD_PRODUCT = 0x0002;

    private static final int BULK = UsbConstants.USB_ENDPOINT_XFER_BULK;
    private static final int INTERRUPT = UsbConstants.USB_ENDPOINT_XFER_INT;

    private StandInUsb() {}

    /** A CDC-ACM scanner: a communication interface and a data interface with bulk IN and OUT. */
    public static UsbDevice scanner() {
        return device("/dev/bus/usb/001/002", SCANNER_VENDOR, SCANNER_PRODUCT, "Stand-in scanner",
                itf(0, UsbConstants.USB_CLASS_COMM, 2),
                itf(1, UsbConstants.USB_CLASS_CDC_DATA, 0,
                        new UsbEndpoint(0x81, BULK, 64, 0), new UsbEndpoint(0x02, BULK, 64, 0)));
    }

    /** A keypad: a boot interface and a non-boot HID interface, each with an interrupt IN endpoint. */
    public static UsbDevice keypad(Context ctx) {
        addInputDevice(ctx, 7, KEYPAD_VENDOR, KEYPAD_PRODUCT, InputDevice.SOURCE_KEYBOARD);
        return device("/dev/bus/usb/001/003", KEYPAD_VENDOR, KEYPAD_PRODUCT, "Stand-in keypad",
                itf(0, UsbConstants.USB_CLASS_HID, 1, new UsbEndpoint(0x81, INTERRUPT, 8, 10)),
                itf(1, UsbConstants.USB_CLASS_HID, 0, new UsbEndpoint(0x82, INTERRUPT, 8, 10)));
    }

    public static UsbDevice device(String name, int vendorId, int productId, String product, UsbInterface... interfaces) {
        UsbConfiguration config = new UsbConfiguration(1, "", 0x80, 50);
        config.setInterfaces(interfaces);
        return new UsbDevice.Builder(name, vendorId, productId, 0, 0, 0, "Stand-in", product, "1.0",
                new UsbConfiguration[] {config}, "", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override public String getSerial(String packageName) { return ""; }
                });
    }

    public static UsbInterface itf(int id, int cls, int subclass, UsbEndpoint... endpoints) {
        UsbInterface itf = new UsbInterface(id, 0, "", cls, subclass, 0);
        itf.setEndpoints(endpoints);
        return itf;
    }

    /** The InputDevice Android enumerates for a USB device, with the given sources. */
    public static void addInputDevice(Context ctx, int id, int vendorId, int productId, int sources) {
        shadowOf(ctx.getSystemService(InputManager.class)).addInputDevice(new InputDevice.Builder()
                .setId(id).setName("Stand-in " + id).setVendorId(vendorId).setProductId(productId)
                .setSources(sources).setExternal(true).build());
    }

    public static void attach(Context ctx, UsbDevice dev, boolean hasPermission) {
        // This only adds the device, with its permission, to Robolectric's UsbManager. No
        // ACTION_USB_DEVICE_ATTACHED broadcast is sent, unlike when Android sees a real device
        // plugged in.
        shadowOf(usb(ctx)).addOrUpdateUsbDevice(dev, hasPermission);
    }

    /** The device sends bytes over the connection that the app opened to it. */
    public static void send(Context ctx, UsbDevice dev, byte[] bytes) {
        StandInUsbManager manager = Shadow.extract(usb(ctx));
        StandInUsbDeviceConnection conn = Shadow.extract(manager.connectionOf(dev));
        conn.send(bytes);
    }

    private static UsbManager usb(Context ctx) {
        return (UsbManager) ctx.getApplicationContext().getSystemService(Context.USB_SERVICE);
    }
}
