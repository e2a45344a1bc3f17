package com.elrevia.vendor;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Plays music tracks natively through a plain {@link MediaPlayer} as a media
 * stream ({@link AudioAttributes#USAGE_MEDIA}), with an optional preferred
 * output device applied on API 28+ via {@link MediaPlayer#setPreferredDevice}.
 *
 * <p>State is available as a snapshot via {@link #getState()} and as events
 * via {@link Listener}. Tracks can also be downloaded into an app-private
 * offline cache, which playback prefers over the remote URL.
 */
public class MusicController {

    private static final String TAG = "ELREVIA_MUSIC";

    public interface Listener {
        void onPrepared(String trackId);
        void onEnded(String trackId);
    }

    private static final Object lock = new Object();
    private static MediaPlayer player;
    private static Listener listener;

    // Last requested state, kept for getState() even after the MediaPlayer
    // has been released.
    private static String trackId   = "";
    private static String src       = "";
    private static boolean prepared = false;
    private static boolean ended    = false;
    private static float  volume    = 1f;
    private static int    preferredDeviceId = -1; // -1 = system default

    private static Context appContext;

    public static void setListener(Listener l) {
        synchronized (lock) { listener = l; }
    }

    /**
     * Start playback of {@code src} for {@code trackId}. A MediaPlayer that is
     * already running is released and replaced.
     */
    public static void play(Context ctx, String id, String url) {
        synchronized (lock) {
            // The old player is released before any state is reset, so its callbacks fail the
            // identity check from here on.
            releaseLocked();
            // The application context is stored rather than the caller's, so no activity is held
            // by this static field.
            appContext = ctx.getApplicationContext();
            trackId    = id == null ? "" : id;
            src        = url == null ? "" : url;
            prepared   = false;
            ended      = false;
            MediaPlayer mp = null;
            try {
                mp = new MediaPlayer();
                // USAGE_MEDIA: a normal media stream routed by the platform.
                mp.setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build());
                // Prefer the on-disk cache for remote sources; fall back to
                // the remote URL only when no cached file is ready yet.
                String effectiveSrc = src;
                // Content and file URIs are played as given; only other sources are looked up in
                // the offline cache.
                boolean isLocalUri = src.startsWith("content://") || src.startsWith("file://");
                if (!isLocalUri && trackId != null && !trackId.isEmpty()) {
                    File cached = cachedFile(appContext, trackId);
                    // An empty cached file is ignored and the remote URL is used instead.
                    if (cached != null && cached.exists() && cached.length() > 0) {
                        effectiveSrc = cached.getAbsolutePath();
                    }
                }
                // A cached path is absolute with no scheme, so it takes the setDataSource(String)
                // branch.
                if (effectiveSrc.startsWith("content://") || effectiveSrc.startsWith("file://")) {
                    mp.setDataSource(appContext, Uri.parse(effectiveSrc));
                } else {
                    mp.setDataSource(effectiveSrc);
                }
                // Events report the id this player was created for, even if trackId changes before
                // the callback fires.
                final String boundTrackId = trackId;
                mp.setOnPreparedListener(p -> {
                    Listener l;
                    synchronized (lock) {
                        // Guard against stale callbacks: a player replaced by a later play() may
                        // still deliver events, and only the current one may change shared state
                        // or notify.
                        if (player != p) return;
                        prepared = true;
                        // The preferred output is applied here because each play() creates a new
                        // MediaPlayer that carries no earlier routing.
                        applyOutputLocked();
                        // The new player is given the stored volume so an earlier setVolume()
                        // carries across tracks.
                        try { p.setVolume(volume, volume); } catch (Exception ignored) {}
                        try { p.start(); } catch (Exception ignored) {}
                        l = listener;
                    }
                    // The listener runs outside the lock, so listener code never executes while
                    // other threads are blocked on the controller.
                    if (l != null) l.onPrepared(boundTrackId);
                });
                mp.setOnCompletionListener(p -> {
                    Listener l;
                    synchronized (lock) {
                        // Same identity check as the prepared callback, so a replaced player
                        // cannot mark the new track as ended.
                        if (player != p) return;
                        ended = true;
                        l = listener;
                    }
                    if (l != null) l.onEnded(boundTrackId);
                });
                mp.setOnErrorListener((p, what, extra) -> {
                    Log.e(TAG, "MediaPlayer error what=" + what + " extra=" + extra);
                    // Log only; the player is not released here.
                    return false;
                });
                // Assigned before prepareAsync() so the prepared callback sees this instance as
                // current.
                player = mp;
                mp.prepareAsync();
                Log.i(TAG, "play " + trackId + " <- " + src);
            } catch (Exception e) {
                Log.e(TAG, "play failed: " + e.getMessage());
                // On failure the player is dropped, but trackId and src stay set, so getState()
                // reports the track with active=false. A player that failed before it was stored
                // is released here, since releaseLocked only sees the stored one.
                if (mp != null && player != mp) mp.release();
                releaseLocked();
            }
        }
    }

    public static void pause() {
        synchronized (lock) {
            // Before preparation pause, resume and seek do nothing; the prepared callback starts
            // playback by itself.
            if (player != null && prepared) {
                try { if (player.isPlaying()) player.pause(); } catch (Exception ignored) {}
            }
        }
    }

    public static void resume() {
        synchronized (lock) {
            if (player != null && prepared) {
                try { player.start(); } catch (Exception ignored) {}
            }
        }
    }

    public static void stop() {
        synchronized (lock) { releaseLocked(); }
    }

    public static void seek(int positionMs) {
        synchronized (lock) {
            if (player != null && prepared) {
                try {
                    // SEEK_CLOSEST needs API 26; older devices only have seekTo(int) without a
                    // mode.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        player.seekTo(positionMs, MediaPlayer.SEEK_CLOSEST);
                    } else {
                        player.seekTo(positionMs);
                    }
                } catch (Exception ignored) {}
            }
        }
    }

    public static void setVolume(float v) {
        synchronized (lock) {
            // Clamped to [0, 1]: 1.5 becomes 1.0 and -0.2 becomes 0.0.
            volume = Math.max(0f, Math.min(1f, v));
            if (player != null) {
                try { player.setVolume(volume, volume); } catch (Exception ignored) {}
            }
        }
    }

    /**
     * Snapshot of the playback state. Position / duration come from the live
     * MediaPlayer when it's prepared, otherwise zero.
     */
    public static JSONObject getState() {
        synchronized (lock) {
            JSONObject o = new JSONObject();
            try {
                boolean playing = false;
                int positionMs = 0;
                int durationMs = 0;
                // MediaPlayer getters are only queried once prepared; while preparing, position
                // and duration stay 0.
                if (player != null && prepared) {
                    try { playing = player.isPlaying(); } catch (Exception ignored) {}
                    try { positionMs = player.getCurrentPosition(); } catch (Exception ignored) {}
                    try { durationMs = player.getDuration(); } catch (Exception ignored) {}
                }
                // active is true from play() onward, including while still preparing.
                o.put("active", player != null);
                o.put("prepared", prepared);
                o.put("playing", playing);
                o.put("ended", ended);
                o.put("trackId", trackId);
                o.put("positionMs", positionMs);
                o.put("durationMs", durationMs);
                o.put("volume", volume);
                o.put("outputId", preferredDeviceId);
            } catch (Exception ignored) {
            }
            return o;
        }
    }

    /** List the audio outputs a track could be routed to. */
    public static JSONArray listOutputs(Context ctx) {
        // No shared state is read or written here, so the lock is not taken.
        JSONArray out = new JSONArray();
        try {
            AudioManager am = (AudioManager) ctx.getApplicationContext()
                    .getSystemService(Context.AUDIO_SERVICE);
            if (am == null) return out;
            for (AudioDeviceInfo d : am.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
                String kind = kindOf(d.getType());
                // Output types not listed in kindOf() are left out of the list.
                if (kind == null) continue; // hidden: earpiece / HDMI / dock / telephony
                String name = "";
                // Below API 24 the name stays empty and labelFor() supplies a generic label.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    CharSequence product = d.getProductName();
                    if (product != null) name = product.toString().trim();
                }
                JSONObject o = new JSONObject();
                o.put("id", d.getId());
                o.put("kind", kind);
                o.put("name", labelFor(kind, name));
                out.put(o);
            }
        } catch (Exception e) {
            Log.w(TAG, "listOutputs failed: " + e.getMessage());
        }
        return out;
    }

    /** Route playback to the output with the given deviceId, or -1 to follow
     *  the system default. Returns true if the request was applied (false
     *  means it was not found or could not be applied; the request is still
     *  remembered and re-applied when the next track is prepared). */
    public static boolean setOutput(Context ctx, int deviceId) {
        synchronized (lock) {
            // A null context keeps the previously stored application context.
            if (ctx != null) appContext = ctx.getApplicationContext();
            preferredDeviceId = deviceId;
            return applyOutputLocked();
        }
    }

    /** Apply the remembered output to the live MediaPlayer (caller holds
     *  lock). On API <28 the output request is stored but not applied here. */
    private static boolean applyOutputLocked() {
        boolean bound = false;
        // On API below 28, or with no live player, nothing is applied and false is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && player != null) {
            try {
                // Any negative id, not just -1, means the system default.
                if (preferredDeviceId < 0) {
                    player.setPreferredDevice(null);
                    bound = true; // follow the system default
                } else {
                    Context ctx = appContext;
                    if (ctx != null) {
                        AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
                        if (am != null) {
                            boolean found = false;
                            for (AudioDeviceInfo d : am.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
                                if (d.getId() == preferredDeviceId) {
                                    // bound reflects whether the platform accepted the device, not
                                    // just whether it was found.
                                    bound = player.setPreferredDevice(d);
                                    found = true;
                                    break;
                                }
                            }
                            // Unknown device: fall back to the system default.
                            if (!found) player.setPreferredDevice(null);
                        }
                    }
                }
            } catch (Exception e) {
                Log.w(TAG, "applyOutput failed: " + e.getMessage());
            }
        }
        return bound;
    }

    private static void releaseLocked() {
        if (player == null) return;
        try { if (player.isPlaying()) player.stop(); } catch (Exception ignored) {}
        try { player.reset(); } catch (Exception ignored) {}
        try { player.release(); } catch (Exception ignored) {}
        player   = null;
        prepared = false;
    }

    // ── Helpers ───────────────────────────────────────────────────────────

    private static String kindOf(int type) {
        switch (type) {
            case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP:
            case AudioDeviceInfo.TYPE_BLE_HEADSET:
            case AudioDeviceInfo.TYPE_BLE_SPEAKER:
                return "bluetooth";
            case AudioDeviceInfo.TYPE_USB_DEVICE:
            case AudioDeviceInfo.TYPE_USB_HEADSET:
            case AudioDeviceInfo.TYPE_USB_ACCESSORY:
                return "usb";
            case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
            case AudioDeviceInfo.TYPE_WIRED_HEADSET:
                return "wired";
            case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER:
                return "speaker";
            default:
                return null;
        }
    }

    private static String labelFor(String kind, String product) {
        switch (kind) {
            case "speaker":   return "Tablet speaker";
            case "bluetooth": return product.isEmpty() ? "Bluetooth" : product;
            case "wired":     return "Wired headphones";
            case "usb":       return product.isEmpty() ? "USB audio" : product;
            default:          return product.isEmpty() ? "Output" : product;
        }
    }

    // ── Offline track cache ───────────────────────────────────────────────

    /** App-private directory under filesDir holding cached tracks. */
    private static File cacheDir(Context ctx) {
        File dir = new File(ctx.getApplicationContext().getFilesDir(), "music");
        if (!dir.exists()) dir.mkdirs();
        return dir;
    }

    /** Replace anything outside [A-Za-z0-9_-] so the trackId can't become a
     *  path-traversal vector. */
    private static String safeKey(String trackId) {
        if (trackId == null) return "";
        // "a/b.mp3" becomes "a_b_mp3".
        return trackId.replaceAll("[^A-Za-z0-9_-]", "_");
    }

    /** File the cached audio for {@code trackId} lives in (may not exist). */
    static File cachedFile(Context ctx, String trackId) {
        if (ctx == null) return null;
        String key = safeKey(trackId);
        // A null or empty id yields no file, so callers treat it as not cached.
        if (key.isEmpty()) return null;
        return new File(cacheDir(ctx), key);
    }

    /** Whether {@code trackId} is already in the offline cache. */
    public static boolean isCached(Context ctx, String trackId) {
        File f = cachedFile(ctx, trackId);
        return f != null && f.exists() && f.length() > 0;
    }

    /**
     * Download {@code url} into the offline cache under {@code trackId}.
     * BLOCKING − call off the main thread. A track already cached returns
     * true immediately. Downloads to a {@code .part} sibling and renames on
     * success so a half-written file is never mistaken for a complete track.
     *
     * @return true if the track is now in the cache.
     */
    public static boolean cacheTrack(Context ctx, String trackId, String url) {
        if (trackId == null || trackId.isEmpty() || url == null || url.isEmpty()) return false;
        // A non-empty cached file is never re-downloaded.
        if (isCached(ctx, trackId)) return true;
        File target = cachedFile(ctx, trackId);
        if (target == null) return false;
        File part = new File(target.getAbsolutePath() + ".part");
        HttpURLConnection conn = null;
        InputStream in = null;
        FileOutputStream out = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            // The read timeout limits each stalled read, not the whole download.
            conn.setConnectTimeout(15_000);
            conn.setReadTimeout(30_000);
            int code = conn.getResponseCode();
            // Non-2xx responses return false; the finally block still closes the connection.
            if (code < 200 || code >= 300) return false;
            in = conn.getInputStream();
            out = new FileOutputStream(part);
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            out.flush();
            out.close();
            out = null;
            in.close();
            in = null;
            // Replace any previous file, then rename into place.
            if (target.exists()) target.delete();
            // The result of the rename is the result of the call; on failure the finally block
            // removes the .part file.
            return part.renameTo(target);
        } catch (Exception e) {
            Log.w(TAG, "cacheTrack failed: " + e.getMessage());
            return false;
        } finally {
            if (out != null) { try { out.close(); } catch (Exception ignored) {} }
            if (in != null)  { try { in.close(); }  catch (Exception ignored) {} }
            if (conn != null) { try { conn.disconnect(); } catch (Exception ignored) {} }
            // Drop a half-written .part so retries start clean.
            try { if (part.exists()) part.delete(); } catch (Exception ignored) {}
        }
    }
}
