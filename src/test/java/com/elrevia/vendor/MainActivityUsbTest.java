package com.elrevia.vendor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.widget.Switch;

import com.elrevia.vendor.standin.StandInUsb;
import com.elrevia.vendor.standin.StandInUsbDeviceConnection;
import com.elrevia.vendor.standin.StandInUsbManager;

import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {StandInUsbManager.class, StandInUsbDeviceConnection.class})
public class MainActivityUsbTest {

    private static final String SCANNER_OPEN = "\"open\":true,\"lastCode\"";
    private static final String SCANNER_CLOSED = "\"open\":false,\"lastCode\"";
    private static final String KEYPAD_HELD = "\"count\":1,\"label\":\"Stand-in keypad\",\"pinned\":true,\"heldKeys\":[\"7247:2\"]";
    private static final String KEYPAD_RELEASED = "\"count\":0";

    private final Context ctx = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;

    private Activity start() {
        if (controller != null) controller.destroy();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    @After
    public void tearDown() {
        controller.destroy();
    }

    private void send(UsbDevice dev, String s) {
        StandInUsb.send(ctx, dev, s.getBytes(StandardCharsets.ISO_8859_1));
    }

    @Test
    public void scannedCodesShowOnTheScreen() throws InterruptedException {
        UsbDevice scanner = StandInUsb.scanner();
        StandInUsb.attach(ctx, scanner, true);
        Activity a = start();

        send(scanner, "ABC-123\r\n");
        // The LF after CR would show an empty code if it ended a second frame.
        Screen.waitFor(a, "Last scan: ABC-123\n");

        send(scanner, "XYZ");
        Screen.waitFor(a, "Last scan: XYZ\n");

        send(scanner, "A\tB\u00e9C\u0000\u007f\r\n");
        Screen.waitFor(a, "Last scan: ABC\n");
    }

    @Test
    public void scannerOpensOncePermissionIsGranted() throws InterruptedException {
        UsbDevice scanner = StandInUsb.scanner();
        StandInUsb.attach(ctx, scanner, false);
        Activity a = start();
        assertTrue(Screen.text(a).contains(SCANNER_CLOSED));

        StandInUsb.attach(ctx, scanner, true);
        ctx.sendBroadcast(new Intent("com.elrevia.vendor.USB_PERMISSION_SERIAL").setPackage(ctx.getPackageName())
                .putExtra(UsbManager.EXTRA_DEVICE, scanner)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        shadowOf(a.getMainLooper()).idle();
        send(scanner, "P1\r\n");
        Screen.waitFor(a, "Last scan: P1\n");

        // Granted later with no broadcast: the user asks again.
        StandInUsb.attach(ctx, scanner, false);
        a = start();
        StandInUsb.attach(ctx, scanner, true);
        assertTrue(Screen.text(a).contains(SCANNER_CLOSED));
        Screen.click(a, "Ask USB permission");
        assertTrue(Screen.text(a).contains(SCANNER_OPEN));
    }

    @Test
    public void keypadIsHeldAwakeUntilDetached() throws InterruptedException {
        UsbDevice keypad = StandInUsb.keypad(ctx);
        UsbDevice scanner = StandInUsb.scanner();
        StandInUsb.attach(ctx, keypad, true);
        StandInUsb.attach(ctx, scanner, true);
        Activity a = start();
        assertTrue(Screen.text(a).contains(KEYPAD_HELD));

        shadowOf((UsbManager) ctx.getSystemService(Context.USB_SERVICE)).removeUsbDevice(keypad);
        ctx.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, keypad));
        shadowOf(a.getMainLooper()).idle();
        // The scanner stays open when another device is unplugged.
        send(scanner, "K1\r\n");
        Screen.waitFor(a, "Last scan: K1\n");
        Screen.click(a, "Refresh");
        assertTrue(Screen.text(a).contains(KEYPAD_RELEASED));
    }

    @Test
    public void deviceSwitchesCloseAndReopenAndAreKept() {
        StandInUsb.attach(ctx, StandInUsb.scanner(), true);
        StandInUsb.attach(ctx, StandInUsb.keypad(ctx), true);
        Activity a = start();
        assertTrue(Screen.text(a).contains(SCANNER_OPEN));

        Screen.click(a, "Stand-in scanner (scanner)");
        assertTrue(Screen.text(a).contains(SCANNER_CLOSED));
        Screen.click(a, "Stand-in scanner (scanner)");
        assertTrue(Screen.text(a).contains(SCANNER_OPEN));

        Screen.click(a, "Stand-in keypad (keypad)");
        assertTrue(Screen.text(a).contains(KEYPAD_RELEASED));

        a = start();
        assertTrue(Screen.text(a).contains(KEYPAD_RELEASED));
        assertTrue(Screen.text(a).contains(SCANNER_OPEN));
        assertFalse(((Switch) Screen.find(a, "Stand-in keypad (keypad)")).isChecked());
    }
}
