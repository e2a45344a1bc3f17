/*
 * Stand-in for the usb-serial-for-android library, which no registry that these machines reach
 * serves. Written from its caller (UsbSerialScanner).
 */
package com.hoho.android.usbserial.util;

import com.hoho.android.usbserial.driver.UsbSerialPort;

import java.util.Arrays;

/** Reads a port on a daemon thread and hands each chunk that comes to its listener. */
public class SerialInputOutputManager {

    public interface Listener {
        void onNewData(byte[] data);
        void onRunError(Exception e);
    }

    /** Bounds each read, so a stop is seen this soon. */
    private static final int READ_TIMEOUT_MS = 100;

    private final UsbSerialPort port;
    private volatile Listener listener;
    private volatile boolean running;
    private Thread thread;

    public SerialInputOutputManager(UsbSerialPort port, Listener listener) {
        this.port = port;
        this.listener = listener;
    }

    /** A null listener detaches: nothing more is delivered. */
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Only reads: the library's manager also sends queued data written with writeAsync, which this
     * stub lacks.
     */
    public synchronized void start() {
        if (thread != null) throw new IllegalStateException("already started");
        running = true;
        thread = new Thread(this::run, "usb-serial-io");
        thread.setDaemon(true);
        thread.start();
    }

    public synchronized void stop() {
        running = false;
    }

    private void run() {
        byte[] buf = new byte[4096];
        try {
            while (running) {
                int n = port.read(buf, READ_TIMEOUT_MS);
                Listener l = listener;
                if (n > 0 && running && l != null) l.onNewData(Arrays.copyOf(buf, n));
            }
        } catch (Exception e) {
            Listener l = listener;
            if (running && l != null) l.onRunError(e);
            running = false;
        }
    }
}
