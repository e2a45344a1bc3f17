/*
 * Stand-in for a USB device's side of a connection: these machines have no USB devices.
 * Robolectric's shadow treats every bulkTransfer as a write; this one answers a bulk IN read with
 * what the stand-in device has sent: what is there, up to the length, waiting at most the read's
 * timeout, 0 when nothing came. Everything else stays Robolectric's.
 */
package com.elrevia.vendor.standin;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import java.util.ArrayDeque;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

@Implements(UsbDeviceConnection.class)
public class StandInUsbDeviceConnection extends ShadowUsbDeviceConnection {

    private final ArrayDeque<Byte> incoming = new ArrayDeque<>();

    /** The device sends these bytes towards the host. */
    synchronized void send(byte[] bytes) {
        for (byte b : bytes) incoming.add(b);
        notifyAll();
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint ep, byte[] buf, int offset, int length, int timeout) {
        if (ep.getDirection() != UsbConstants.USB_DIR_IN) return super.bulkTransfer(ep, buf, offset, length, timeout);
        synchronized (this) {
            long end = System.currentTimeMillis() + timeout;
            while (incoming.isEmpty()) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) return 0;
                try {
                    wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return 0;
                }
            }
            // No bounds check here: Android's UsbDeviceConnection rejects an offset and length
            // that fall outside buf with IllegalArgumentException, while this loop throws
            // ArrayIndexOutOfBoundsException partway through the copy.
            int n = 0;
            while (n < length && !incoming.isEmpty()) buf[offset + n++] = incoming.poll();
            return n;
        }
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint ep, byte[] buf, int length, int timeout) {
        return bulkTransfer(ep, buf, 0, length, timeout);
    }
}
