/*
 * Stand-in for the usb-serial-for-android library, which no registry that these machines reach
 * serves. Written from its caller (UsbSerialScanner) and the USB CDC class specification.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.IOException;

/**
 * The port of a serial device: reads from the bulk IN endpoint of the interface that holds the
 * bulk endpoints. With CDC control it also claims the communication interface and sends it the
 * CDC line requests (SET_LINE_CODING, SET_CONTROL_LINE_STATE).
 */
public final class UsbSerialPort {

    /** bCharFormat of the CDC line coding. */
    public static final int STOPBITS_1 = 0;
    /** bParityType of the CDC line coding. */
    public static final int PARITY_NONE = 0;

    /** Host to device, class request, to an interface. */
    private static final int CLASS_OUT = 0x21;
    private static final int SET_LINE_CODING = 0x20;
    private static final int SET_CONTROL_LINE_STATE = 0x22;
    private static final int CONTROL_TIMEOUT_MS = 1000;

    private final UsbDevice device;
    private final boolean cdcControl;
    private UsbDeviceConnection conn;
    private UsbInterface control;
    private UsbInterface data;
    private UsbEndpoint in;
    private boolean dtr;
    private boolean rts;

    UsbSerialPort(UsbDevice device, boolean cdcControl) {
        this.device = device;
        this.cdcControl = cdcControl;
    }

    public void open(UsbDeviceConnection connection) throws IOException {
        if (conn != null) throw new IOException("port already open");
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface itf = device.getInterface(i);
            if (cdcControl && control == null && itf.getInterfaceClass() == UsbConstants.USB_CLASS_COMM) {
                control = itf;
            }
            if (data == null && bulk(itf, UsbConstants.USB_DIR_IN) != null
                    && bulk(itf, UsbConstants.USB_DIR_OUT) != null) {
                data = itf;
            }
        }
        if (data == null) throw new IOException("no interface with bulk IN and OUT endpoints");
        if (control != null && !connection.claimInterface(control, true)) {
            throw new IOException("cannot claim the communication interface");
        }
        if (!connection.claimInterface(data, true)) throw new IOException("cannot claim the data interface");
        in = bulk(data, UsbConstants.USB_DIR_IN);
        conn = connection;
    }

    public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
        if (control == null) return;
        // stopBits and parity go into the line coding unchanged and no range is checked, so this
        // STOPBITS_1 is the CDC code 0, while the library's STOPBITS_1 is 1, its CDC driver maps
        // it to 0, and a baud rate of zero or less is rejected there.
        byte[] coding = {
                (byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24),
                (byte) stopBits, (byte) parity, (byte) dataBits };
        controlOut(SET_LINE_CODING, 0, coding);
    }

    public void setDTR(boolean value) throws IOException {
        dtr = value;
        sendLineState();
    }

    public void setRTS(boolean value) throws IOException {
        rts = value;
        sendLineState();
    }

    /** Reads what has come, up to dest.length bytes; 0 when nothing came within the timeout. */
    public int read(byte[] dest, int timeoutMs) throws IOException {
        UsbDeviceConnection c = conn;
        if (c == null) throw new IOException("port not open");
        int n = c.bulkTransfer(in, dest, dest.length, timeoutMs);
        return Math.max(n, 0);
    }

    public void close() throws IOException {
        UsbDeviceConnection c = conn;
        if (c == null) throw new IOException("port not open");
        conn = null;
        // The UsbDeviceConnection itself is left open here, while the library's close also closes
        // the connection it was given.
        c.releaseInterface(data);
        if (control != null) c.releaseInterface(control);
        control = null;
        data = null;
    }

    private void sendLineState() throws IOException {
        if (control == null) return;
        controlOut(SET_CONTROL_LINE_STATE, (dtr ? 1 : 0) | (rts ? 2 : 0), null);
    }

    private void controlOut(int request, int value, byte[] payload) throws IOException {
        if (conn == null) throw new IOException("port not open");
        int length = payload == null ? 0 : payload.length;
        int n = conn.controlTransfer(CLASS_OUT, request, value, control.getId(), payload, length, CONTROL_TIMEOUT_MS);
        if (n < 0) throw new IOException("control request 0x" + Integer.toHexString(request) + " failed");
    }

    private static UsbEndpoint bulk(UsbInterface itf, int direction) {
        for (int e = 0; e < itf.getEndpointCount(); e++) {
            UsbEndpoint ep = itf.getEndpoint(e);
            if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && ep.getDirection() == direction) return ep;
        }
        return null;
    }
}
