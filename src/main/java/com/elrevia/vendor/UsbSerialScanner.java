package com.elrevia.vendor;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Log;

import com.hoho.android.usbserial.driver.CdcAcmSerialDriver;
import com.hoho.android.usbserial.driver.Ch34xSerialDriver;
import com.hoho.android.usbserial.driver.ProbeTable;
import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;
import com.hoho.android.usbserial.util.SerialInputOutputManager;

import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * USB-Serial barcode scanner driver.
 *
 * <p>Scanners attached as a CDC-ACM virtual COM port (or a CH34x bridge) present as a USB-Serial
 * device. They send the scanned string as raw serial bytes terminated by CR/LF. We claim the
 * interface via the bundled {@code usbserial-for-android} prober, read bytes, assemble the frame
 * up to the terminator (or an idle gap), and dispatch it through {@link MainActivity#dispatchScan}.
 *
 * <p>LIFECYCLE: {@link #start()} / {@link #stop()}. Driver calls are wrapped so a USB failure does
 * not crash the app.
 */
public final class UsbSerialScanner {

    private static final String TAG = "UsbSerialScan";
    private static final String ACTION_USB_PERMISSION = "com.elrevia.vendor.USB_PERMISSION_SERIAL";

    /** Line rate used when opening the port. */
    private static final int BAUD = 9600;
    /**
     * A scan burst arrives in a tight cluster of bytes. After this much idle gap we flush whatever
     * has accumulated even without a CR/LF — rescues scanners configured with no terminator.
     */
    private static final long IDLE_FLUSH_MS = 80;

    private final MainActivity host;
    private final Context ctx;
    private final UsbManager usb;
    private final HashSet<String> requested = new HashSet<>();

    /** Accumulates the incoming frame until a terminator (or idle) is seen. */
    private final StringBuilder frame = new StringBuilder();

    private UsbSerialPort port;
    private UsbDeviceConnection conn;
    private SerialInputOutputManager ioManager;
    private ScheduledExecutorService flusher;
    private ScheduledFuture<?> pendingFlush;
    private volatile boolean started = false;
    private UsbDevice openDev;

    /** Diagnostic status reported by {@link #getStatus()}. */
    private volatile String statusDriver = "";
    private volatile boolean statusOpen = false;
    private volatile String statusLastCode = "";
    private volatile String statusError = "";

    UsbSerialScanner(MainActivity host) {
        this.host = host;
        this.ctx = host.getApplicationContext();
        this.usb = (UsbManager) ctx.getSystemService(Context.USB_SERVICE);
    }

    /** Default probe table extended with extra vendor 0x1a86 product ids. */
    private UsbSerialProber buildProber() {
        ProbeTable table = UsbSerialProber.getDefaultProbeTable();
        table.addProduct(0x1a86, 0x5723, CdcAcmSerialDriver.class);
        table.addProduct(0x1a86, 0x5523, CdcAcmSerialDriver.class);
        table.addProduct(0x1a86, 0x7523, Ch34xSerialDriver.class);
        return new UsbSerialProber(table);
    }

    // ---- lifecycle ----

    public synchronized void start() {
        // A repeated start is a no-op, so the receiver is never registered twice.
        if (started) return;
        started = true;
        statusError = "";
        flusher = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "usb-serial-flush");
            // A daemon thread, so this flusher never keeps the process alive.
            t.setDaemon(true);
            return t;
        });
        IntentFilter f = new IntentFilter(ACTION_USB_PERMISSION);
        f.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        f.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ctx.registerReceiver(receiver, f, Context.RECEIVER_NOT_EXPORTED);
        } else {
            ctx.registerReceiver(receiver, f);
        }
        tryOpen();
    }

    /** Open the first found USB-Serial device, requesting permission if needed. */
    private synchronized void tryOpen() {
        if (!started || port != null) return;
        try {
            List<UsbSerialDriver> drivers = buildProber().findAllDrivers(usb);
            if (drivers.isEmpty()) { statusDriver = ""; return; }
            // Only the first probed device is used; any others are ignored.
            UsbSerialDriver drv = drivers.get(0);
            UsbDevice dev = drv.getDevice();
            // Only use the device while MainActivity reports its USB connection as on.
            if (!MainActivity.isUsbOn(ctx, dev)) { statusDriver = ""; return; }
            // Vendor and product ids are shown in decimal, for example "CdcAcmSerialDriver
            // 6790:22307" for 0x1a86:0x5723.
            statusDriver = drv.getClass().getSimpleName() + " " + dev.getVendorId() + ":" + dev.getProductId();
            // Without permission the open is deferred. The permission broadcast calls tryOpen
            // again once access is granted.
            if (!usb.hasPermission(dev)) { requestPermission(dev); return; }
            open(drv);
        } catch (Exception ex) {
            statusError = String.valueOf(ex.getMessage());
            Log.w(TAG, "tryOpen failed: " + ex.getMessage());
        }
    }

    private void requestPermission(UsbDevice dev) {
        // Asks at most once per device name, so repeated probes do not stack permission dialogs.
        // The set is cleared on re-attach, on stop and on an interactive retry.
        if (!requested.add(dev.getDeviceName())) return;
        // The package is set so the broadcast reaches this app's not-exported receiver.
        Intent permission = new Intent(ACTION_USB_PERMISSION).setPackage(ctx.getPackageName());
        // FLAG_MUTABLE is needed from API 31 so the system can add EXTRA_DEVICE and
        // EXTRA_PERMISSION_GRANTED to the broadcast.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT
            | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
        usb.requestPermission(dev, PendingIntent.getBroadcast(ctx, 1, permission, flags));
    }

    private synchronized void open(UsbSerialDriver drv) {
        try {
            conn = usb.openDevice(drv.getDevice());
            if (conn == null) { statusError = "openDevice null"; return; }
            openDev = drv.getDevice();
            port = drv.getPorts().get(0);
            port.open(conn);
            port.setParameters(BAUD, 8, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_NONE);
            try { port.setDTR(true); } catch (Exception ignore) { /* not all ports support DTR */ }
            try { port.setRTS(true); } catch (Exception ignore) { /* not all ports support RTS */ }
            ioManager = new SerialInputOutputManager(port, ioListener);
            ioManager.start();
            statusOpen = true;
            statusError = "";
            Log.i(TAG, "Serial scanner OPEN: " + statusDriver + " — port claimed (also pins it out of USB autosuspend)");
        } catch (Exception ex) {
            statusOpen = false;
            statusError = String.valueOf(ex.getMessage());
            Log.w(TAG, "open failed: " + ex.getMessage());
            // Releases whatever was already claimed, for example conn when port.open threw.
            closePort("open-fail");
        }
    }

    // ---- byte → frame assembly ----

    private final SerialInputOutputManager.Listener ioListener = new SerialInputOutputManager.Listener() {
        @Override public void onNewData(byte[] data) {
            if (data == null || data.length == 0) return;
            synchronized (frame) {
                for (byte b : data) {
                    // Masking maps the signed byte to 0..255. Only CR, LF and printable ASCII
                    // 0x20..0x7E matter; every other byte, including tabs and bytes of 0x80 and
                    // above, is dropped.
                    char c = (char) (b & 0xFF);
                    if (c == '\r' || c == '\n') {
                        // CR and LF each end a frame. For a CRLF pair the LF finds an empty buffer
                        // and emits nothing, so one scan yields one code.
                        emitFrame();
                    } else if (c >= 0x20 && c < 0x7F) {
                        frame.append(c);
                    }
                }
            }
            scheduleIdleFlush();
        }
        @Override public void onRunError(Exception e) {
            statusError = "io: " + e.getMessage();
            Log.w(TAG, "serial run error: " + e.getMessage());
            // Drop the dead port and retry opening shortly.
            closePort("io-error");
            if (flusher != null && !flusher.isShutdown()) {
                // The retry is scheduled only while the scanner is started, because stop shuts
                // down and nulls flusher.
                flusher.schedule(UsbSerialScanner.this::tryOpenSafe, 1500, TimeUnit.MILLISECONDS);
            }
        }
    };

    private void tryOpenSafe() { try { tryOpen(); } catch (Exception ignore) { /* never crash */ } }

    /** Emit whatever is buffered as one scanned code. Caller holds the {@link #frame} lock. */
    private void emitFrame() {
        if (frame.length() == 0) return;
        String code = frame.toString();
        frame.setLength(0);
        if (code.isEmpty()) return;
        statusLastCode = code;
        Log.i(TAG, "RX barcode (" + code.length() + " chars): " + code);
        host.dispatchScan(code);
    }

    private void scheduleIdleFlush() {
        if (flusher == null || flusher.isShutdown()) return;
        // Each chunk restarts the idle timer. Chunks arriving 30 ms apart flush 80 ms after the
        // last one, not after the first.
        if (pendingFlush != null) pendingFlush.cancel(false);
        // emitFrame expects the caller to hold the frame lock, so the flush takes it here as well.
        pendingFlush = flusher.schedule(() -> { synchronized (frame) { emitFrame(); } },
            IDLE_FLUSH_MS, TimeUnit.MILLISECONDS);
    }

    // ---- teardown ----

    private synchronized void closePort(String reason) {
        statusOpen = false;
        if (ioManager != null) {
            // The listener is detached first so no callback raised while stopping reaches this
            // scanner.
            try { ioManager.setListener(null); ioManager.stop(); } catch (Exception ignore) {}
            ioManager = null;
        }
        if (port != null) {
            try { port.close(); } catch (Exception ignore) {}
            port = null;
        }
        if (conn != null) {
            try { conn.close(); } catch (Exception ignore) {}
            conn = null;
        }
        openDev = null;
        // Drops a partial frame so leftover bytes cannot prefix the first code read after a
        // reopen.
        synchronized (frame) { frame.setLength(0); }
        if (reason != null) Log.i(TAG, "Serial port closed (" + reason + ")");
    }

    public synchronized void stop() {
        if (!started) return;
        started = false;
        try { ctx.unregisterReceiver(receiver); } catch (Exception ignore) {}
        closePort("stop");
        // shutdownNow also cancels a pending idle flush and a pending reopen retry.
        if (flusher != null) { flusher.shutdownNow(); flusher = null; }
        requested.clear();
        statusDriver = "";
    }

    /** Re-open the port if it is not open. */
    public void refresh() { if (started && port == null) tryOpenSafe(); }

    /** Toggle-change hook: close if disabled, open if allowed. */
    public synchronized void reevaluate() {
        if (!started) return;
        // Closes only when the open device has been switched off. Otherwise it falls through and
        // opens if nothing is open.
        if (port != null && openDev != null && !MainActivity.isUsbOn(ctx, openDev)) {
            closePort("disabled");
            return;
        }
        if (port == null) tryOpenSafe();
    }

    /** Permission retry: forget earlier requests and try again. */
    public void requestPermissionInteractive() {
        if (!started) return;
        requested.clear();
        tryOpenSafe();
    }

    public JSONObject getStatus() {
        JSONObject o = new JSONObject();
        try {
            o.put("enabled", started);
            o.put("driver", statusDriver);
            o.put("open", statusOpen);
            o.put("lastCode", statusLastCode);
            o.put("error", statusError);
            o.put("deviceKey", openDev != null ? openDev.getVendorId() + ":" + openDev.getProductId() : "");
        } catch (Exception ignore) {}
        return o;
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override public void onReceive(Context c, Intent intent) {
            String a = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(a)) {
                UsbDevice dev = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    // tryOpen re-probes rather than using the granted device directly, so it still
                    // applies the first-driver and isUsbOn checks.
                    tryOpen();
                } else if (dev != null) {
                    Log.w(TAG, "Serial USB permission denied for " + dev.getDeviceName());
                }
            } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(a)) {
                UsbDevice dev = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                // Forgetting the earlier request lets a re-plugged device prompt for permission
                // again.
                if (dev != null) requested.remove(dev.getDeviceName());
                tryOpen(); // gated on the USB-connect check inside tryOpen
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(a)) {
                UsbDevice dev = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                // Another device's detach leaves the open port alone.
                UsbDevice current = openDev;
                if (dev == null || current == null || dev.getDeviceName().equals(current.getDeviceName())) closePort("detached");
            }
        }
    };
}
