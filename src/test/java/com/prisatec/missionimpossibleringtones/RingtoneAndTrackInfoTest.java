/*
 * Tests three parts of the app under Robolectric's paused main looper, where posted work runs only
 * when the test idles the looper. The first test runs `SetRingtoneService` directly and collects
 * its local broadcasts, to check that a live stream is refused as an alarm sound. The next two
 * tests point the HTML track-info loader at a local HTTP server that mimics a SHOUTcast status
 * page. The last test checks when `FileTrackInfoLoaderTask` passes its result to a listener.
 */
package com.prisatec.missionimpossibleringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class RingtoneAndTrackInfoTest {

    /**
     * Shared prefix of the service's action names and extra keys, so the intents sent and the
     * broadcasts matched use the same strings.
     */
    private static final String PREFIX = "com.prisatec.missionimpossibleringtones.SetRingtoneService.";
    private static final String FOLDER = "Audio444457/playlist_869529_731979_444457";

    private Context context;
    private AndroidHost.FakeMediaProvider mediaProvider;
    /**
     * Every broadcast the receiver gets is appended here, so a test can check both how many
     * arrived and what they carried.
     */
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            received.add(intent);
        }
    };
    private HttpServer server;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A new `AndroidHost` is created only for its fake media provider, whose rows show whether
        // the service inserted a media entry.
        mediaProvider = new AndroidHost().mediaProvider;
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        // The filter takes only the two result actions in the default category, so any other
        // broadcast stays out of `received`.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // Unregisters the receiver and stops the server with no delay, so neither carries over
        // into the next test.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        if (server != null) {
            server.stop(0);
        }
    }

    private void runService(AudioItem item, int type) {
        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra(PREFIX + "AUDIO_ITEM", item);
        intent.putExtra(PREFIX + "AUDIO_FOLDER", FOLDER);
        intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
        // The service is created for its context, but `onHandleIntent` is called directly, so the
        // work runs synchronously on the test thread.
        SetRingtoneService service = Robolectric.buildService(SetRingtoneService.class, intent).create().get();
        service.onHandleIntent(intent);
        // Local broadcasts are dispatched through the main looper, which is paused, so they reach
        // `received` only after this idle.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void liveStreamGivesErrorAndKeepsDefault() throws Exception {
        // A known alarm URI is stored first, so the test can check afterwards that the refused
        // item left it in place.
        String previous = "content://media/internal/audio/media/7";
        Settings.System.putString(context.getContentResolver(), Settings.System.ALARM_ALERT, previous);
        // A readable file, so only the live-stream check can refuse it.
        File file = File.createTempFile("live", ".wav");
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(new byte[]{1, 2, 3});
        }

        runService(new AudioItem(file.getAbsolutePath(), "Live", "", AudioItem.Type.LIVE_STREAM), RingtoneManager.TYPE_ALARM);

        // Exactly one ERROR broadcast with the alarm message must arrive, the previous alarm URI
        // must be unchanged, and no media row may be added.
        assertEquals(1, received.size());
        assertEquals(PREFIX + "ERROR", received.get(0).getAction());
        assertEquals("A live stream cannot be set as alarm sound", received.get(0).getStringExtra(PREFIX + "ERROR_MESSAGE"));
        assertEquals(previous, RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM).toString());
        assertTrue(mediaProvider.rows.isEmpty());
    }

    /** Serves 7.html the way a SHOUTcast v1 server does: only to browser user agents. */
    static HttpServer statusServer(String page) throws Exception {
        // Port 0 makes the system choose a free port, which `serve` reads back with `getAddress`.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            String agent = exchange.getRequestHeaders().getFirst("User-Agent");
            byte[] body = page.getBytes("UTF-8");
            // Browser-like agents containing "Mozilla" get 200 and any other agent gets 403, but
            // the body is sent in both cases.
            exchange.sendResponseHeaders(((agent != null) && agent.contains("Mozilla")) ? 200 : 403, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    private String serve(String page) throws Exception {
        server = statusServer(page);
        // The loader gets a "/stream;" URL on the server's host and port, and only "/7.html" is
        // served, so a parse succeeds only if the loader reaches that page with a browser agent.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream;";
    }

    private static TrackInfo load(String url) {
        // `doInBackground` is called directly with no listener, so the result comes back
        // synchronously and no task is run.
        return new HTMLTrackInfoLoaderTask(null).doInBackground(url);
    }

    @Test
    public void htmlLoaderParsesStatusPage() throws Exception {
        // The first six comma-separated numbers map in order to current, status, peak, max, unique
        // and bitrate. The rest, commas included, becomes the song title.
        TrackInfo info = load(serve("<html><body>12,1,40,500,9,128,Artist - Song, Live</body></html>"));

        assertEquals(12, info.currentListeners);
        assertEquals(1, info.streamStatus);
        assertEquals(40, info.peakListeners);
        assertEquals(500, info.maxListeners);
        assertEquals(9, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Artist - Song, Live", info.getCurrentSong());
    }

    @Test
    public void htmlLoaderGivesEmptyOnBadPageOrDeadServer() throws Exception {
        // A page without the numbers, or a port with nothing listening, both give the shared empty
        // `TrackInfo` instance rather than an exception.
        assertSame(TrackInfo.empty(), load(serve("<html><body>Not a status page</body></html>")));

        int deadPort = AndroidHost.closedPort();
        assertSame(TrackInfo.empty(), load("http://127.0.0.1:" + deadPort + "/"));
    }

    @Test
    public void loaderHandsResultToListenerUnlessCancelled() throws Exception {
        final List<TrackInfo> delivered = new ArrayList<>();
        FileTrackInfoLoaderTask task = new FileTrackInfoLoaderTask(delivered::add);
        // `get()` waits for the background work, and the idle then runs the main-looper delivery,
        // so exactly one result (the empty info for this path) arrives.
        task.execute("/sdcard/tone.mp3").get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, delivered.size());
        assertSame(TrackInfo.empty(), delivered.get(0));

        delivered.clear();
        FileTrackInfoLoaderTask cancelled = new FileTrackInfoLoaderTask(delivered::add);
        cancelled.execute("/sdcard/tone.mp3");
        // The task is cancelled before the main looper is idled, so its result is dropped and the
        // listener never runs.
        cancelled.cancel(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(delivered.isEmpty());
    }
}
