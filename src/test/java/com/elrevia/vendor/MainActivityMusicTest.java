/*
 * Drives the music section through the real MainActivity, as a user would. The tests type into
 * fields found by their hint, click buttons found by their label, and read the state line, which
 * prints MusicController.getState() as JSON. ShadowMediaPlayer prepares only sources registered
 * through media(), so each test registers a duration before it plays. Time then passes only when
 * the main looper clock is advanced, which lets preparation finish and playback end. Offline
 * saving is tested against a local HttpServer.
 */
package com.elrevia.vendor;

import android.app.Activity;
import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioDevicePort;
import android.media.AudioGain;
import android.media.AudioManager;
import android.os.Looper;
import android.widget.SeekBar;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityMusicTest {

    /**
     * A .invalid host never resolves, so this URL plays only because the shadow player knows it.
     */
    private static final String URL = "http://media.invalid/song.mp3";

    private final Context ctx = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    private HttpServer server;

    private Activity start() {
        // setup() runs the activity through create, start and resume, so onCreate has already
        // started the USB workers.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    @After
    public void tearDown() {
        if (controller != null) controller.destroy();
        // MusicController is static and its state would outlive the test, so playback is stopped
        // after every test.
        MusicController.stop();
        if (server != null) server.stop(0);
    }

    private static void media(String source, int durationMs) {
        // The 10 is the preparation delay in milliseconds, so a registered source reports prepared
        // 10 ms after it starts preparing.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(durationMs, 10));
    }

    private static void idleFor(long ms) {
        // Advances the main looper's clock and runs every message that falls due within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void play(Activity a, String id, String url) {
        Screen.type(a, "Track id", id);
        Screen.type(a, "Track URL", url);
        Screen.click(a, "Play");
        // 20 ms is more than the 10 ms preparation delay, so the track is prepared and playing
        // when this returns.
        idleFor(20);
    }

    @Test
    public void playsPausesResumesStopsAndEnds() {
        media(URL, 10_000);
        Activity a = start();
        play(a, "t1", URL);
        assertTrue(Screen.text(a).contains("Prepared: t1\n"));
        // The assertion relies on the state JSON writing these keys first and in this order.
        assertTrue(Screen.text(a).contains("{\"active\":true,\"prepared\":true,\"playing\":true"));

        Screen.click(a, "Pause");
        assertTrue(Screen.text(a).contains("\"playing\":false"));
        Screen.click(a, "Resume");
        assertTrue(Screen.text(a).contains("\"playing\":true"));

        // A setProgress call from code still reaches onProgressChanged: 50 becomes a volume of
        // 0.5.
        Screen.views(a, SeekBar.class).get(0).setProgress(50);
        assertTrue(Screen.text(a).contains("\"volume\":0.5"));
        // Out-of-range volumes are clamped: 1.5 gives 1.0 and -0.2 gives 0.0.
        MusicController.setVolume(1.5f);
        assertEquals(1.0, MusicController.getState().optDouble("volume"), 0);
        MusicController.setVolume(-0.2f);
        assertEquals(0.0, MusicController.getState().optDouble("volume"), 0);

        // Playing through the whole 10 000 ms duration completes the track, so onEnded reports it.
        idleFor(10_000);
        assertTrue(Screen.text(a).contains("Ended: t1\n"));
        assertTrue(Screen.text(a).contains("\"ended\":true"));

        Screen.click(a, "Stop");
        assertTrue(Screen.text(a).contains("{\"active\":false"));
    }

    /** An output device as the platform reports it. */
    private static AudioDeviceInfo output(int id, int type, String product) {
        // AudioHandle is a hidden framework class and can only be built through reflection.
        Object handle = ReflectionHelpers.callConstructor(ReflectionHelpers.loadClass(
                MainActivityMusicTest.class.getClassLoader(), "android.media.AudioHandle"),
                ClassParameter.from(int.class, id));
        AudioDevicePort port = ReflectionHelpers.callConstructor(AudioDevicePort.class,
                ClassParameter.from(handle.getClass(), handle),
                ClassParameter.from(String.class, product),
                ClassParameter.from(List.class, List.of()),
                ClassParameter.from(AudioGain[].class, new AudioGain[0]),
                ClassParameter.from(int.class, AudioDeviceInfo.convertDeviceTypeToInternalDevice(type)),
                ClassParameter.from(String.class, ""),
                ClassParameter.from(int[].class, new int[0]),
                ClassParameter.from(int[].class, new int[0]),
                ClassParameter.from(List.class, List.of()));
        return new AudioDeviceInfo(port);
    }

    @Test
    public void listsOutputsByKindAndAppliesTheChoice() throws Exception {
        // The expected list keeps only the speaker, Bluetooth, USB and wired outputs, and drops
        // the earpiece, HDMI and telephony. It names the speaker "Tablet speaker", trims " Buds "
        // to "Buds", uses "USB audio" for the blank name, and replaces "jack" with "Wired
        // headphones".
        shadowOf(ctx.getSystemService(AudioManager.class)).setOutputDevices(Arrays.asList(
                output(2, AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, "speaker"),
                output(3, AudioDeviceInfo.TYPE_BLUETOOTH_A2DP, " Buds "),
                // The platform names an unnamed device by the phone's model, so a blank name stands for none.
                output(4, AudioDeviceInfo.TYPE_USB_HEADSET, "  "),
                output(5, AudioDeviceInfo.TYPE_WIRED_HEADPHONES, "jack"),
                output(6, AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, "earpiece"),
                output(7, AudioDeviceInfo.TYPE_HDMI, "tv"),
                output(8, AudioDeviceInfo.TYPE_TELEPHONY, "phone")));
        JSONArray outputs = MusicController.listOutputs(ctx);
        assertEquals("[{\"id\":2,\"kind\":\"speaker\",\"name\":\"Tablet speaker\"},"
                + "{\"id\":3,\"kind\":\"bluetooth\",\"name\":\"Buds\"},"
                + "{\"id\":4,\"kind\":\"usb\",\"name\":\"USB audio\"},"
                + "{\"id\":5,\"kind\":\"wired\",\"name\":\"Wired headphones\"}]", outputs.toString());

        media(URL, 10_000);
        Activity a = start();
        assertTrue(Screen.text(a).contains("System default\nTablet speaker\nBuds\nUSB audio\nWired headphones\n"));
        play(a, "t1", URL);
        // The choice is made while a track plays, and the default output (-1) reports that it was
        // applied.
        Screen.click(a, "System default");
        assertTrue(Screen.text(a).contains("System default: applied\n"));
        assertTrue(Screen.text(a).contains("\"outputId\":-1"));
    }

    private void serve(byte[] body) throws Exception {
        // Port 0 takes any free port, which is why the base URL reads the port back from the
        // server.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals("/track.mp3");
            // A length of -1 sends no body, and every path other than /track.mp3 gets a 404.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (found) out.write(body);
            }
        });
        server.start();
    }

    @Test
    public void savesTracksOfflineAndPlaysThem() throws Exception {
        // The bytes are not audio, but only their copy to disk is checked here, not whether they
        // play.
        byte[] body = "not really audio".getBytes(StandardCharsets.US_ASCII);
        serve(body);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        File music = new File(ctx.getFilesDir(), "music");
        Activity a = start();

        Screen.type(a, "Track id", "album/one.mp3");
        Screen.type(a, "Track URL", base + "/missing.mp3");
        Screen.click(a, "Save offline");
        Screen.waitFor(a, "Not saved: album/one.mp3\n");
        assertEquals(0, music.list().length);

        // A valid URL with an empty id is still not saved.
        Screen.type(a, "Track id", "");
        Screen.type(a, "Track URL", base + "/track.mp3");
        Screen.click(a, "Save offline");
        Screen.waitFor(a, "Not saved: \n");

        Screen.type(a, "Track id", "album/one.mp3");
        Screen.click(a, "Save offline");
        Screen.waitFor(a, "Saved offline: album/one.mp3\n");
        assertTrue(Screen.text(a).contains(" cached=true\n"));
        // The id "album/one.mp3" is stored as "album_one_mp3": the slash and dot become
        // underscores, so the id cannot create a subfolder.
        File cached = new File(music, "album_one_mp3");
        assertEquals(Arrays.asList("album_one_mp3"), Arrays.asList(music.list()));
        assertEquals(new String(body, StandardCharsets.US_ASCII),
                new String(Files.readAllBytes(cached.toPath()), StandardCharsets.US_ASCII));

        // Only the cached file is known to the player: the remote URL would fail to play.
        media(cached.getAbsolutePath(), 10_000);
        // The fields still hold "album/one.mp3" and the /track.mp3 URL.
        Screen.click(a, "Play");
        idleFor(20);
        assertTrue(Screen.text(a).contains("{\"active\":true,\"prepared\":true,\"playing\":true"));
        assertFalse(Screen.text(a).contains("cached=false"));
    }
}
