/*
 * Keeps attached USB keyboard-role devices open so the OS does not power-suspend them. start
 * registers a receiver for permission, attach and detach broadcasts, schedules pokeAll every 750
 * ms, and scans the device list. Each device that passes isHoldableKeypad either gets one
 * permission prompt or is opened into a Holder kept in holders under its device name. A Holder may
 * claim one non-boot interface and run a reader thread that keeps queuing reads on it, while
 * pokeAll sends a device-descriptor control transfer over every open connection. release,
 * triggered by detach, stop or releaseDisabled, closes the connection and ends the reader.
 */
package com.elrevia.vendor;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.os.Build;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps attached USB keypad/keyboard-role HIDs from being power-suspended by the OS.
 *
 *  - Each permitted keypad is opened. Where a non-boot interface has an IN endpoint,
 *    that interface is claimed (forcing off any kernel driver) and read continuously
 *    so the port stays busy.
 *
 * Pings a tiny GET_DESCRIPTOR control transfer every 750 ms to keep the USB
 * link active so the OS doesn't power-suspend it.
 */
public final class UsbKeyboardKeepAlive {

    private static final String TAG = "UsbKbdAwake";
    private static final String ACTION_USB_PERMISSION = "com.elrevia.vendor.USB_PERMISSION_KEYBOARD";
    /**
     * Used both as the first delay and as the fixed gap between the end of one pokeAll run and the
     * start of the next.
     */
    private static final long POKE_INTERVAL_MS = 750;

    private final Context ctx;
    private final UsbManager usb;
    private ScheduledExecutorService poker;
    /**
     * Names of devices already prompted for permission, so repeated scans do not reopen the
     * dialog. A name leaves this set on attach, on release, on stop and on
     * requestPermissionInteractive.
     */
    private final HashSet<String> requested = new HashSet<>();

    /**
     * Per-device state. stop is volatile because release sets it under the lock, while pinLoop
     * reads it on its own thread without the lock.
     */
    private static final class Holder {
        UsbDevice dev;
        UsbDeviceConnection conn;
        String label = "";
        String key = "";
        /**
         * Stays -1 unless tryPinPersistent claims an interface.
         */
        int claimedItf = -1;
        Thread reader;
        volatile boolean stop = false;
        volatile boolean pinned = false;
    }

    /**
     * Guarded by this object's lock. pokeAll and getStatus read it only through a copy or inside a
     * synchronized block.
     */
    private final HashMap<String, Holder> holders = new HashMap<>();
    private volatile boolean started = false;
    private volatile String statusError = "";

    UsbKeyboardKeepAlive(MainActivity a) {
        this.ctx = a.getApplicationContext();
        this.usb = (UsbManager) ctx.getSystemService(Context.USB_SERVICE);
    }

    /**
     * Calling start again does nothing. Broadcasts that arrive during registration wait on the
     * lock until this method returns, so poker is already set by then.
     */
    public synchronized void start() {
        if (started) return;
        started = true;
        statusError = "";
        // The daemon thread does not keep the process alive on its own.
        poker = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "usb-kbd-poke");
            t.setDaemon(true);
            return t;
        });
        IntentFilter f = new IntentFilter(ACTION_USB_PERMISSION);
        f.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        f.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        // From Android 13, a runtime receiver must state whether it is exported. The permission
        // result is still delivered, because it comes through this app's own PendingIntent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ctx.registerReceiver(receiver, f, Context.RECEIVER_NOT_EXPORTED);
        } else {
            ctx.registerReceiver(receiver, f);
        }
        poker.scheduleWithFixedDelay(this::pokeAll, POKE_INTERVAL_MS, POKE_INTERVAL_MS, TimeUnit.MILLISECONDS);
        tryHoldAll();
    }

    /**
     * A grant triggers a full rescan rather than holding only the granted device. A denial only
     * logs, and the name stays in requested, so no new prompt appears until reattach or an
     * interactive request.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override public void onReceive(Context ctx, Intent intent) {
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    tryHoldAll();
                } else {
                    UsbDevice d = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (d != null) Log.w(TAG, "Keyboard USB permission denied for " + d.getDeviceName());
                }
            } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                UsbDevice d = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                // Clearing the name lets a re-plugged device be prompted again.
                if (d != null) requested.remove(d.getDeviceName());
                tryHoldAll();
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                UsbDevice d = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (d != null) release(d.getDeviceName(), "detached");
            }
        }
    };

    private boolean isHoldableKeypad(UsbDevice dev) {
        return UsbRoles.isKeyboard(dev) && MainActivity.isUsbOn(ctx, dev);
    }

    /**
     * HID subclass 1 marks a boot-protocol interface. tryPinPersistent never claims one.
     */
    private boolean isBootInterface(UsbInterface itf) {
        return (itf.getInterfaceClass() == UsbConstants.USB_CLASS_HID
                && itf.getInterfaceSubclass() == 1);
    }

    /**
     * An exception stops the scan of the remaining devices and is kept as statusError.
     */
    private synchronized void tryHoldAll() {
        if (!started) return;
        try {
            for (UsbDevice dev : usb.getDeviceList().values()) {
                if (!isHoldableKeypad(dev)) continue;
                if (holders.containsKey(dev.getDeviceName())) continue;
                if (!usb.hasPermission(dev)) { requestPermission(dev); continue; }
                hold(dev);
            }
        } catch (Exception e) { statusError = String.valueOf(e.getMessage()); }
    }

    private void requestPermission(UsbDevice dev) {
        // add returns false for a name already present, so each device is prompted at most once.
        if (!requested.add(dev.getDeviceName())) return;
        Intent i = new Intent(ACTION_USB_PERMISSION).setPackage(ctx.getPackageName());
        // From Android 12 the PendingIntent must be mutable, because the system adds EXTRA_DEVICE
        // and EXTRA_PERMISSION_GRANTED to it.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
                : PendingIntent.FLAG_UPDATE_CURRENT;
        PendingIntent pi = PendingIntent.getBroadcast(ctx, 2, i, flags);
        usb.requestPermission(dev, pi);
    }

    private synchronized void hold(UsbDevice dev) {
        try {
            UsbDeviceConnection c = usb.openDevice(dev);
            if (c == null) { statusError = "openDevice null"; return; }
            Holder h = new Holder();
            h.dev = dev;
            h.conn = c;
            // Vendor 1234 and product 5678 give "1234:5678". getStatus reports this value.
            h.key = dev.getVendorId() + ":" + dev.getProductId();
            h.label = dev.getProductName() != null && !dev.getProductName().isEmpty()
                    ? dev.getProductName() : "Device " + dev.getVendorId() + ":" + dev.getProductId();
            // If pinning fails, the device is still held with pinned false and receives only the
            // periodic pokes.
            tryPinPersistent(dev, h);
            holders.put(dev.getDeviceName(), h);
            statusError = "";
            Log.i(TAG, "Holding " + h.label + " awake (pinned=" + h.pinned + ")");
        } catch (Exception e) {
            statusError = String.valueOf(e.getMessage());
            Log.w(TAG, "hold failed: " + e.getMessage());
        }
    }

    /**
     * Walks the interfaces in order and takes the first non-boot one that has an IN endpoint and
     * can be claimed. If a claim fails it tries the next interface, and it returns after the first
     * success.
     */
    private void tryPinPersistent(UsbDevice dev, Holder h) {
        try {
            for (int i = 0; i < dev.getInterfaceCount(); i++) {
                UsbInterface itf = dev.getInterface(i);
                if (isBootInterface(itf)) continue;
                UsbEndpoint ep = null;
                for (int e = 0; e < itf.getEndpointCount(); e++) {
                    UsbEndpoint candidate = itf.getEndpoint(e);
                    if (candidate.getDirection() == UsbConstants.USB_DIR_IN) { ep = candidate; break; }
                }
                if (ep == null) continue;
                if (h.conn.claimInterface(itf, true)) {
                    h.claimedItf = itf.getId();
                    final UsbEndpoint epFinal = ep;
                    // pinLoop is handed the connection directly, but it reads h.stop, so release
                    // can end it.
                    h.reader = new Thread(() -> pinLoop(h, h.conn, epFinal), "usb-kbd-hold");
                    h.reader.setDaemon(true);
                    h.reader.start();
                    h.pinned = true;
                    return;
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "pin (persistent hold) skipped: " + e.getMessage());
        }
    }

    private void pinLoop(Holder h, UsbDeviceConnection conn, UsbEndpoint ep) {
        try {
            // A 64-byte max packet gives 64, and a 4-byte one is raised to 8.
            int size = Math.max(8, ep.getMaxPacketSize());
            ByteBuffer buf = ByteBuffer.allocate(size);
            UsbRequest req = new UsbRequest();
            if (!req.initialize(conn, ep)) return;
            while (!h.stop) {
                buf.clear();
                if (!req.queue(buf, size)) break;
                // Blocks until any request on this connection completes. Data that is read is
                // discarded. A null result, which means an error such as after release closes the
                // connection, ends the loop.
                UsbRequest done = conn.requestWait();
                if (done == null || h.stop) break;
            }
            try { req.cancel(); } catch (Exception ignored) {}
            try { req.close(); } catch (Exception ignored) {}
        } catch (Exception e) {
            Log.w(TAG, "pin loop ended: " + e.getMessage());
        }
    }

    private void pokeAll() {
        ArrayList<Holder> snap;
        synchronized (this) {
            if (!started) return;
            // The copy lets each transfer, which can block up to 1000 ms, run without holding the
            // lock.
            snap = new ArrayList<>(holders.values());
        }
        // 18 bytes is the size of a standard device descriptor. In the request, 0x0100 puts
        // descriptor type 1 (device) in the high byte with index 0. The reply is ignored.
        byte[] buf = new byte[18];
        for (Holder h : snap) {
            UsbDeviceConnection c = h.conn;
            if (c == null) continue;
            // GET_DESCRIPTOR (device descriptor)
            try { c.controlTransfer(UsbConstants.USB_DIR_IN, 0x06, 0x0100, 0, buf, buf.length, 1000); }
            catch (Exception ignored) {}
        }
    }

    /**
     * stop is set before the connection is closed, so the reader exits once requestWait returns.
     * Removing the name from requested lets a later scan prompt again.
     */
    private synchronized void release(String key, String why) {
        Holder h = holders.remove(key);
        if (h == null) return;
        h.stop = true;
        if (h.conn != null) {
            try { h.conn.close(); } catch (Exception ignored) {}
        }
        if (h.reader != null) { try { h.reader.interrupt(); } catch (Exception ignored) {} }
        requested.remove(key);
        Log.i(TAG, "Released " + h.label + " (" + why + ")");
    }

    /**
     * started is cleared first so any pokeAll or tryHoldAll run that starts after this returns at
     * once. Keys are copied because release removes entries from holders.
     */
    public synchronized void stop() {
        if (!started) return;
        started = false;
        try { ctx.unregisterReceiver(receiver); } catch (Exception ignored) {}
        if (poker != null) { poker.shutdownNow(); poker = null; }
        for (String k : new ArrayList<>(holders.keySet())) release(k, "stop");
        requested.clear();
        statusError = "";
    }

    /**
     * started is checked without the lock, but tryHoldAll checks it again under the lock.
     */
    public void refresh() { if (started) tryHoldAll(); }

    /**
     * Releases each holder whose device no longer passes MainActivity.isUsbOn, or has no device.
     * The keyboard role is not checked again.
     */
    public synchronized void releaseDisabled() {
        for (String k : new ArrayList<>(holders.keySet())) {
            Holder h = holders.get(k);
            if (h != null && h.dev != null && MainActivity.isUsbOn(ctx, h.dev)) continue;
            release(k, "disabled");
        }
    }

    /**
     * Clearing requested makes the next scan prompt again for every keypad that still lacks
     * permission.
     */
    public void requestPermissionInteractive() {
        if (!started) return;
        requested.clear();
        tryHoldAll();
    }

    /**
     * label comes from whichever holder HashMap iteration returns first. count is the number of
     * held devices, and pinned is true if any holder is pinned. A JSON exception leaves a partly
     * filled object.
     */
    public JSONObject getStatus() {
        JSONObject o = new JSONObject();
        try {
            o.put("enabled", started);
            int count; String label = ""; boolean anyPinned = false;
            JSONArray heldKeys = new JSONArray();
            synchronized (this) {
                count = holders.size();
                for (Holder h : holders.values()) {
                    if (label.isEmpty()) label = h.label;
                    if (h.pinned) anyPinned = true;
                    if (h.key != null && !h.key.isEmpty()) heldKeys.put(h.key);
                }
            }
            o.put("count", count);
            o.put("label", label);
            o.put("pinned", anyPinned);
            o.put("heldKeys", heldKeys);
            o.put("error", statusError);
        } catch (Exception ignored) {}
        return o;
    }
}
