/*
 * Runs the app's start from the command line with Gradle and -Dscan=A,B: the property is split on
 * commas and empty entries are skipped. Without the property, the default "" splits into one empty
 * entry, so only the starting screen is printed.
 */
package com.elrevia.vendor;

import android.app.Activity;
import android.content.Context;
import android.hardware.usb.UsbDevice;

import com.elrevia.vendor.standin.StandInUsb;
import com.elrevia.vendor.standin.StandInUsbDeviceConnection;
import com.elrevia.vendor.standin.StandInUsbManager;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The app's start under Robolectric: attaches the stand-in scanner and keypad, starts MainActivity
 * as Android does, sends each -Dscan code through the scanner and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {StandInUsbManager.class, StandInUsbDeviceConnection.class})
public class Start {

    @Test
    public void run() throws InterruptedException {
        Context ctx = RuntimeEnvironment.getApplication();
        UsbDevice scanner = StandInUsb.scanner();
        StandInUsb.attach(ctx, scanner, true);
        StandInUsb.attach(ctx, StandInUsb.keypad(ctx), true);
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("== started ==\n" + Screen.text(activity));
        for (String code : System.getProperty("scan", "").split(",")) {
            if (code.isEmpty()) continue;
            // US_ASCII turns any character outside ASCII into '?', so the scanner receives '?'
            // where such a character was.
            StandInUsb.send(ctx, scanner, (code + "\r\n").getBytes(StandardCharsets.US_ASCII));
            // The wait looks for the bare code, without the "Last scan: " prefix, so a code that
            // already shows elsewhere, such as "Refresh", passes at once.
            Screen.waitFor(activity, code);
            System.out.println("== scanned " + code + " ==\n" + Screen.text(activity));
        }
    }
}
