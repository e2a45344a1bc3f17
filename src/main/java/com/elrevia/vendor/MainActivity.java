/*
 * Builds the whole screen in code as one scrolling column and connects its controls to
 * UsbSerialScanner, UsbKeyboardKeepAlive and the static MusicController. onCreate creates every
 * view before it starts the scanner and the keep-alive. It then registers the activity as the
 * music listener and fills the device switches, the audio outputs and both status lines. onDestroy
 * clears the listener and stops both workers. Each device's on/off switch is one boolean in a
 * private preferences file, keyed by vendor and product id. Work that finishes off the UI thread
 * (scans, music callbacks, offline saves) is posted back to the UI thread before it touches a
 * view.
 */
package com.elrevia.vendor;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The app's screen: the last scanned code, the USB status, a switch per attached USB device, and
 * the music controls. It starts the serial scanner and the keypad keep-alive.
 */
public class MainActivity extends Activity implements MusicController.Listener {

    /**
     * Name of the preferences file that holds one boolean per device key.
     */
    private static final String USB_PREFS = "usb_switches";

    private UsbSerialScanner scanner;
    private UsbKeyboardKeepAlive keepAlive;

    private TextView lastScan;
    private TextView usbStatus;
    private LinearLayout devices;
    private EditText trackId;
    private EditText trackUrl;
    private EditText seekSeconds;
    private TextView musicResult;
    private RadioGroup outputs;
    private TextView musicState;

    /** The per-device switch, kept under the device's vendorId:productId; on unless switched off. */
    static boolean isUsbOn(Context ctx, UsbDevice dev) {
        // The default of true means a device that was never switched counts as on.
        return usbPrefs(ctx).getBoolean(keyOf(dev), true);
    }

    private static SharedPreferences usbPrefs(Context ctx) {
        // The application context is used, so whichever Context a caller passes, every call
        // reaches the same private file.
        return ctx.getApplicationContext().getSharedPreferences(USB_PREFS, Context.MODE_PRIVATE);
    }

    private static String keyOf(UsbDevice dev) {
        // Ids are written in decimal, so vendor 0x1C4F with product 0x0002 gives "7247:2". Two
        // devices of the same model share one key and so share one switch.
        return dev.getVendorId() + ":" + dev.getProductId();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        lastScan = text(column, "Last scan: -");
        usbStatus = text(column, "");
        devices = new LinearLayout(this);
        devices.setOrientation(LinearLayout.VERTICAL);
        column.addView(devices);
        button(column, "Refresh", v -> {
            showDevices();
            showOutputs();
            // Rebuilds the switch and output lists, because devices may have been plugged in or
            // out since the last build, and then has both workers look again.
            scanner.refresh();
            keepAlive.refresh();
            refreshStatus();
        });
        button(column, "Ask USB permission", v -> {
            scanner.requestPermissionInteractive();
            keepAlive.requestPermissionInteractive();
            refreshStatus();
        });

        text(column, "Music");
        trackId = field(column, "Track id");
        trackUrl = field(column, "Track URL");
        button(column, "Play", v -> {
            MusicController.play(this, trackId.getText().toString(), trackUrl.getText().toString());
            refreshMusic();
        });
        button(column, "Pause", v -> { MusicController.pause(); refreshMusic(); });
        button(column, "Resume", v -> { MusicController.resume(); refreshMusic(); });
        button(column, "Stop", v -> { MusicController.stop(); refreshMusic(); });
        seekSeconds = field(column, "Position (s)");
        seekSeconds.setInputType(InputType.TYPE_CLASS_NUMBER);
        button(column, "Seek", v -> {
            String s = seekSeconds.getText().toString();
            // An empty field is skipped. Otherwise seconds become milliseconds, so "12" seeks to
            // 12000.
            if (!s.isEmpty()) MusicController.seek(Integer.parseInt(s) * 1000);
            refreshMusic();
        });
        SeekBar volume = new SeekBar(this);
        volume.setMax(100);
        // The progress is set before the listener is attached, so building the screen never calls
        // setVolume.
        volume.setProgress(100);
        volume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar bar, int v, boolean fromUser) {
                // Maps 0..100 to 0.0..1.0, so 50 gives 0.5. fromUser is ignored, so a setProgress
                // call from code also changes the volume.
                MusicController.setVolume(v / 100f);
                refreshMusic();
            }
            @Override public void onStartTrackingTouch(SeekBar bar) {}
            @Override public void onStopTrackingTouch(SeekBar bar) {}
        });
        column.addView(volume);
        button(column, "Save offline", v -> saveOffline());
        musicResult = text(column, "");
        outputs = new RadioGroup(this);
        column.addView(outputs);
        musicState = text(column, "");

        ScrollView scroll = new ScrollView(this);
        scroll.addView(column);
        setContentView(scroll);

        // The workers are created only after lastScan and usbStatus exist, because dispatchScan
        // and refreshStatus write to those views.
        scanner = new UsbSerialScanner(this);
        keepAlive = new UsbKeyboardKeepAlive(this);
        scanner.start();
        keepAlive.start();
        MusicController.setListener(this);
        showDevices();
        showOutputs();
        refreshStatus();
        refreshMusic();
    }

    @Override
    protected void onDestroy() {
        // The listener is cleared first so that MusicController's static reference no longer
        // reaches this activity's views.
        MusicController.setListener(null);
        scanner.stop();
        keepAlive.stop();
        super.onDestroy();
    }

    /** Called by the scanner from its reader and flush threads. */
    void dispatchScan(String code) {
        // Views may only be touched on the UI thread, so the update is posted there.
        runOnUiThread(() -> {
            lastScan.setText("Last scan: " + code);
            refreshStatus();
        });
    }

    @Override
    public void onPrepared(String id) {
        // runOnUiThread runs the update at once when it is already on the UI thread, and posts it
        // otherwise.
        runOnUiThread(() -> { musicResult.setText("Prepared: " + id); refreshMusic(); });
    }

    @Override
    public void onEnded(String id) {
        runOnUiThread(() -> { musicResult.setText("Ended: " + id); refreshMusic(); });
    }

    private void showDevices() {
        // Clearing first keeps repeated refreshes from adding duplicate switches.
        devices.removeAllViews();
        UsbManager usb = (UsbManager) getSystemService(Context.USB_SERVICE);
        for (UsbDevice dev : usb.getDeviceList().values()) {
            String name = dev.getProductName();
            Switch s = new Switch(this);
            s.setText((name != null && !name.isEmpty() ? name : "Device " + keyOf(dev))
                    + " (" + UsbRoles.roleOf(dev) + ")");
            // The checked state is set before the listener is attached, so showing the stored
            // value does not write it back or reevaluate the workers.
            s.setChecked(isUsbOn(this, dev));
            s.setOnCheckedChangeListener((b, on) -> {
                // apply() updates the in-memory preferences at once and writes to disk in the
                // background, so an isUsbOn call that follows already sees the new value.
                usbPrefs(this).edit().putBoolean(keyOf(dev), on).apply();
                scanner.reevaluate();
                keepAlive.releaseDisabled();
                keepAlive.refresh();
                refreshStatus();
            });
            devices.addView(s);
        }
    }

    private void refreshStatus() {
        usbStatus.setText("Scanner: " + scanner.getStatus() + "\nKeypad: " + keepAlive.getStatus());
    }

    private void showOutputs() {
        outputs.removeAllViews();
        // "System default" always comes first, with id -1, ahead of the outputs MusicController
        // lists.
        addOutput("System default", -1);
        JSONArray list = MusicController.listOutputs(this);
        for (int i = 0; i < list.length(); i++) {
            JSONObject o = list.optJSONObject(i);
            // optString and optInt give "" and 0 for a missing key.
            addOutput(o.optString("name"), o.optInt("id"));
        }
    }

    private void addOutput(String name, int id) {
        RadioButton b = new RadioButton(this);
        b.setText(name);
        b.setOnClickListener(v -> {
            boolean applied = MusicController.setOutput(this, id);
            musicResult.setText(name + (applied ? ": applied" : ": not applied"));
            refreshMusic();
        });
        outputs.addView(b);
    }

    private void saveOffline() {
        // The fields are read here on the UI thread, and their values are captured for the worker
        // thread.
        String id = trackId.getText().toString();
        String url = trackUrl.getText().toString();
        // The save runs on its own thread because Android throws if network I/O runs on the main
        // thread.
        new Thread(() -> {
            boolean saved = MusicController.cacheTrack(this, id, url);
            runOnUiThread(() -> {
                musicResult.setText((saved ? "Saved offline: " : "Not saved: ") + id);
                refreshMusic();
            });
        }, "music-cache").start();
    }

    private void refreshMusic() {
        String id = trackId.getText().toString();
        // Shows whether the id now typed is cached, which need not be the track that is playing.
        musicState.setText(MusicController.getState() + " cached=" + MusicController.isCached(this, id));
    }

    /**
     * Each helper appends to the parent, so the order of calls in onCreate is the screen's
     * top-to-bottom order.
     */
    private TextView text(LinearLayout parent, String s) {
        TextView t = new TextView(this);
        t.setText(s);
        parent.addView(t);
        return t;
    }

    private EditText field(LinearLayout parent, String hint) {
        EditText e = new EditText(this);
        e.setHint(hint);
        e.setSingleLine();
        parent.addView(e);
        return e;
    }

    private void button(LinearLayout parent, String label, View.OnClickListener onClick) {
        Button b = new Button(this);
        b.setText(label);
        b.setOnClickListener(onClick);
        parent.addView(b);
    }
}
