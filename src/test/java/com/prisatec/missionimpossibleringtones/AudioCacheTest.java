/*
 * Exercises the audio cache from its intents to its stored map. A local HttpServer serves a fixed
 * random song, or an HTML page for paths ending in .html, and records the hit count and the Accept
 * header. A receiver on the local broadcast manager records every AudioCache broadcast. Services
 * are built with Robolectric and commanded through onStartCommand, and the worker requests they
 * record are then handled on the test thread by run or runPending, each followed by an idle of the
 * main looper so that results arrive. The last tests check AudioCacheMap's own rules directly.
 */
package com.prisatec.missionimpossibleringtones;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import com.prisatec.missionimpossibleringtones.CacheItem.Status;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Drives AudioCacheService through its intents. Services it starts are only recorded by
 * Robolectric; the test runs them itself, then idles the main looper to deliver their broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Prefix shared by the app's action, extra and broadcast names.
     */
    private static final String P = "com.prisatec.missionimpossibleringtones.";
    private static final String EXTRA = P + "extra.";

    /**
     * 150 * 1024 = 153600 bytes, filled in setUp from Random(7), so every run serves the same
     * bytes and a download can be compared byte for byte.
     */
    private final byte[] song = new byte[150 * 1024];
    /**
     * Counts the requests the server answers; tests use it to show that a cached or cancelled
     * download made no request.
     */
    private final AtomicInteger hits = new AtomicInteger();
    /**
     * Every service built by newService, plus some built in tests, so that tearDown can destroy
     * them.
     */
    private final List<ServiceController<?>> controllers = new ArrayList<>();
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private Application app;
    private HttpServer server;
    /**
     * Volatile because the server's handler threads write it and the test thread reads it.
     */
    private volatile String acceptHeader;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Clears the broadcast manager singleton and the shared caches that an earlier test left
        // behind.
        AndroidHost.freshProcess();
        new Random(7).nextBytes(song);
        // Port 0 lets the system pick a free port, which url() reads back; 4 is the connection
        // backlog.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 4);
        server.createContext("/", exchange -> {
            hits.incrementAndGet();
            acceptHeader = exchange.getRequestHeaders().getFirst("Accept");
            // A .html path gets a small HTML page typed text/html so that a download fails; any
            // other path gets the song as audio/mpeg.
            boolean html = exchange.getRequestURI().getPath().endsWith(".html");
            byte[] body = html ? "<html></html>".getBytes("UTF-8") : song;
            exchange.getResponseHeaders().set("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
            // The body length is sent up front, so the whole body is written and the stream
            // closed.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        IntentFilter filter = new IntentFilter();
        // One receiver listens for all seven broadcast actions, and received() looks them up.
        for (String action : new String[]{"LOADED", "SAVED", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "CANCELLED"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        // An intent's categories must all appear in the filter, so broadcasts that carry
        // CATEGORY_DEFAULT need it here to match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // DeleteFileTask then runs its background work inside execute().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // The broadcast manager outlives the test, so the services' receivers must go.
        for (ServiceController<?> controller : controllers) {
            controller.destroy();
        }
        // stop(0) returns without waiting for open exchanges.
        server.stop(0);
    }

    // ---- helpers ----

    private static void idle() {
        // Local broadcasts are posted to the main looper, so nothing sent is received until this
        // runs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private AudioCacheService newService(String currentFileName) {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        controllers.add(controller);
        // Sets the current cache file name directly; no file is read.
        controller.get().currentFileName = currentFileName;
        return controller.get();
    }

    private static void command(AudioCacheService service, String action, String extra, String value) {
        Intent intent = new Intent(P + "AudioCache.action." + action);
        intent.putExtra(EXTRA + extra, value);
        // Flags 0 and start id 1 each time; the idle then delivers whatever broadcast the command
        // sent.
        service.onStartCommand(intent, 0, 1);
        idle();
    }

    /**
     * Returns the first recorded broadcast with that action, or null; tests clear the list when an
     * action may come again.
     */
    private Intent received(String action) {
        for (Intent intent : broadcasts) {
            if ((P + "AudioCache.broadcast." + action).equals(intent.getAction())) return intent;
        }
        return null;
    }

    /** Pops recorded service starts up to the first one of cls. */
    private Intent nextStarted(Class<?> cls) {
        Intent intent;
        // Starts of other classes are popped and dropped on the way, so call this only when those
        // do not matter.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(cls.getName())) return intent;
        }
        return null;
    }

    /** Runs one recorded IntentService request on this thread and delivers its broadcasts. */
    private void run(Intent intent) throws Exception {
        // The class is loaded by name, so any IntentService the recorded intent names can be run.
        Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        ServiceController<? extends Service> controller = Robolectric.buildService(cls, intent).create();
        // onHandleIntent is protected in IntentService; calling it through reflection runs the
        // request on this thread instead of the service's worker looper, so it is finished when
        // invoke returns.
        Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(controller.get(), intent);
        // The worker is destroyed after its single request, then the idle delivers what it
        // broadcast.
        controller.destroy();
        idle();
    }

    /** Runs every recorded start, including those started by earlier ones. */
    private void runPending() throws Exception {
        Intent intent;
        // A run may record further starts, and the loop takes those too until none are left.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            run(intent);
        }
    }

    private void saveMap(String name, String uri, String path, boolean downloaded) throws Exception {
        // The null argument is the listener for path changes, which is not needed to build and
        // write a map.
        AudioCacheMap map = new AudioCacheMap(null);
        map.setPath(uri, path);
        map.setFlag(uri, downloaded);
        map.setStatus(uri, downloaded ? Status.DOWNLOADED : Status.READY);
        // A fresh CancelFlag lets the save run to the end.
        map.save(app, name, new CancelFlag());
    }

    private String downloadSong(AudioCacheService service) throws Exception {
        String uri = url("/music/song.mp3");
        // DOWNLOAD only records a FileDownloader start; runPending then performs the request
        // against the local server along with any starts that follow from it.
        command(service, "DOWNLOAD", "FROM_URI", uri);
        runPending();
        return uri;
    }

    // ---- loading and merging ----

    @Test
    public void theScreenLoadsTheCacheMergesItsOwnFileOnceAndSyncsItsRows() throws Exception {
        String uri = url("/tone.mp3");
        // The saved entry is marked downloaded at a path that does not exist, under the screen's
        // old cache name.
        saveMap("Audio444457_cache.dat", uri, "/missing/tone.mp3", true);
        String folder = "Audio444457/playlist_869529_731979_444457";
        // A playlist of one URL track and two asset tracks, written where the screen reads its
        // saved playlist.
        Playlist playlist = new Playlist.PlaylistExpander(folder, folder)
                .setTracks(new String[]{uri, "theme.wav", "countdown.wav"}, new String[]{"Tone", "Theme", "Countdown"},
                        new String[]{"", "", ""}, new String[]{"URL", "ASSET", "ASSET"}).build();
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput("Audio444457_playlist.json", 0))) {
            new Playlist.PlaylistLoader(playlist).write(out);
        }
        AndroidHost host = new AndroidHost();
        host.launch();
        AudioCacheService service = host.service(AudioCacheService.class);
        // After launch, the service uses audio_cache.dat, holds the old file's entry as
        // downloaded, and the old file is gone and flagged not found.
        assertEquals("audio_cache.dat", service.currentFileName);
        assertTrue(service.getItem(uri).downloaded);
        assertFalse(app.getFileStreamPath("Audio444457_cache.dat").exists());
        assertTrue(AudioCacheService.hasNotFoundFlag(app, "Audio444457_cache.dat"));
        // Back on screen with the playlist loaded, the sync finds the cached file gone.
        host.controller.pause().stop().restart().start().resume();
        // Lets the service starts caused by the return to the screen finish.
        host.run();
        assertTrue(service.isInCache(uri));
        // The entry stays in the cache but loses its downloaded mark.
        assertFalse(service.getItem(uri).downloaded);
        // The track that was playing is STOPPED once another one plays.
        String theme = playRowAndComeBack(host, 1);
        // Rows 1 and 2 are the asset tracks, and the tapped one is PLAYING.
        assertEquals(Status.PLAYING, service.getItem(theme).status);
        String countdown = playRowAndComeBack(host, 2);
        assertEquals(Status.STOPPED, service.getItem(theme).status);
        assertEquals(Status.PLAYING, service.getItem(countdown).status);
    }

    /** Taps the row, leaves the screen and comes back; gives the URL of the track that plays. */
    private static String playRowAndComeBack(AndroidHost host, int row) {
        ((RecyclerView) host.controller.get().findViewById(R.id.recycler)).getChildAt(row).performClick();
        // The starts caused by the tap finish before the screen goes from pause through to resume.
        host.run();
        host.controller.pause().stop().restart().start().resume();
        host.run();
        // The URL comes from AudioService, so the result is the track that actually plays, not the
        // row's playlist entry.
        return host.service(AudioService.class).getCurrentItem().fileUrl;
    }

    @Test
    public void loadCacheAdoptsEntriesOfSavedFile() throws Exception {
        // The saved path need not exist for the entry to load.
        saveMap("load.dat", "http://h/a.mp3", "/x/a.mp3", true);
        AudioCacheService service = newService("load.dat");
        // load.dat is already the current file name, yet the LOADED broadcast and the adopted path
        // show that LOAD_CACHE still read it.
        command(service, "LOAD_CACHE", "FILENAME", "load.dat");
        runPending();
        assertEquals("load.dat", received("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals("/x/a.mp3", service.getCachePath("http://h/a.mp3"));
        assertTrue(service.getItem("http://h/a.mp3").downloaded);
        // A file that is not the current cache loads again when asked again.
        saveMap("other.dat", "http://h/b.mp3", "/x/b.mp3", true);
        command(service, "LOAD_CACHE", "FILENAME", "other.dat");
        runPending();
        command(service, "LOAD_CACHE", "FILENAME", "other.dat");
        // A non-null result means a second AudioCacheLoader start was recorded for other.dat.
        assertNotNull(nextStarted(AudioCacheLoader.class));
    }

    /** A loader whose CANCEL arrives, and which Android then destroys, while it reads the file. */
    public static class CancelledWhileReading extends AudioCacheLoader {
        @Override
        public FileInputStream openFileInput(String name) throws FileNotFoundException {
            // The CANCEL arrives through onStartCommand, as a start would, and onDestroy follows
            // before the file is opened; super still opens it, so the load goes on and has to
            // notice the cancel itself.
            onStartCommand(new Intent(P + "AudioCacheLoader.action.CANCEL"), 0, 2);
            onDestroy();
            return super.openFileInput(name);
        }
    }

    @Test
    public void loaderCancelEndsTheLoadCancelledAndTheQueuedCancelIsAnswered() throws Exception {
        saveMap("load.dat", "http://h/a.mp3", "/x/a.mp3", true);
        AudioCacheService service = newService("main.dat");
        command(service, "LOAD_CACHE", "FILENAME", "load.dat");
        // Only the recorded loader request is taken, and it is handled by the subclass that
        // cancels mid-read.
        Intent load = nextStarted(AudioCacheLoader.class);
        // onHandleIntent is called directly on this thread; the idle that follows delivers the
        // CANCELLED broadcast.
        Robolectric.buildService(CancelledWhileReading.class, load).create().get().onHandleIntent(load);
        idle();
        assertEquals("load.dat", received("CANCELLED").getStringExtra(EXTRA + "FILENAME"));
        assertNull(received("LOADED"));
        // The CANCEL itself also reaches the worker, with no file name.
        Robolectric.buildService(AudioCacheLoader.class).create().get().onHandleIntent(new Intent(P + "AudioCacheLoader.action.CANCEL"));
    }

    @Test
    public void aChangeMadeWhileTheCacheSavesIsSavedLater() throws Exception {
        AudioCacheService service = newService("s.dat");
        // Gives the cache one entry before the save.
        service.setItemStatus("http://h/a.mp3", Status.READY);
        command(service, "SAVE_CACHE", "FILENAME", "s.dat");
        Intent save = nextStarted(AudioCacheSaver.class);
        // The saver runs to completion on this thread; its SAVED broadcast waits on the main
        // looper until the idle.
        Robolectric.buildService(AudioCacheSaver.class, save).create().get().onHandleIntent(save);
        Thread.sleep(5);
        // b is set only after the saver has already written the file.
        service.setItemStatus("http://h/b.mp3", Status.READY);
        idle();
        assertNotNull(received("SAVED"));
        // After the service is destroyed, runPending runs whatever it recorded, and the reloaded
        // file must then hold b.
        controllers.remove(0).destroy();
        runPending();
        AudioCacheMap saved = new AudioCacheMap(null);
        saved.load(app, "s.dat", new CancelFlag());
        assertTrue(saved.contains("http://h/b.mp3"));
    }

    @Test
    public void mergeAndDeleteFoldsFileIntoCurrentCache() throws Exception {
        saveMap("old.dat", "http://h/b.mp3", "/x/b.mp3", true);
        AudioCacheService service = newService("main.dat");
        service.setItemStatus("http://h/a.mp3", Status.READY);
        Intent load = new Intent(app, AudioCacheLoader.class);
        load.putExtra(EXTRA + "FILENAME", "old.dat");
        load.putExtra(EXTRA + "MERGE_AND_DELETE", true);
        // The request asks the loader to merge old.dat into the current cache and then delete it.
        run(load);
        assertTrue(service.getItem("http://h/b.mp3").downloaded);
        assertTrue(service.isItemDownloaded("http://h/a.mp3"));
        assertFalse(app.getFileStreamPath("old.dat").exists());
        assertTrue(AudioCacheService.hasNotFoundFlag(app, "old.dat"));
        // Only the merged file is flagged not found, not the current one.
        assertFalse(AudioCacheService.hasNotFoundFlag(app, "main.dat"));
    }

    // ---- downloading ----

    @Test
    public void downloadStoresFileAndSavedCacheLoadsBack() throws Exception {
        AudioCacheService service = newService("dl.dat");
        String uri = downloadSong(service);
        // The stored file holds exactly the served bytes.
        assertArrayEquals(song, Files.readAllBytes(new File(service.getCachePath(uri)).toPath()));
        assertEquals("audio/*", acceptHeader);
        assertEquals(Status.DOWNLOADED, service.getItem(uri).status);
        assertTrue(service.getItem(uri).downloaded);
        assertTrue(service.isInCache(uri));
        assertEquals(uri, received("DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));

        broadcasts.clear();
        // Saving writes the downloaded entry to dl.dat.
        command(service, "SAVE_CACHE", "FILENAME", "dl.dat");
        runPending();
        assertNotNull(received("SAVED"));

        // The first service is destroyed and its pending starts run, so dl.dat is all that remains
        // of its cache.
        controllers.remove(0).destroy();
        runPending();
        // Clears the shared cache registered under dl.dat, so the fresh service has to load it
        // from the file.
        AudioCacheService.registerSharedCache("dl.dat", null);
        AudioCacheService fresh = newService("dl.dat");
        command(fresh, "LOAD_CACHE", "FILENAME", "dl.dat");
        runPending();
        assertEquals(Status.DOWNLOADED, fresh.getItem(uri).status);
        assertTrue(fresh.getItem(uri).downloaded);

        broadcasts.clear();
        // A second DOWNLOAD of a cached URI answers ALREADY_IN_CACHE at once, with no foreground
        // notification and no FileDownloader start, and the server saw only the first request, so
        // hits stays 1.
        command(fresh, "DOWNLOAD", "FROM_URI", uri);
        assertEquals(uri, received("ALREADY_IN_CACHE").getStringExtra(EXTRA + "FROM_URI"));
        assertNull(shadowOf(fresh).getLastForegroundNotification());
        assertNull(nextStarted(FileDownloader.class));
        assertEquals(1, hits.get());
    }

    @Test
    public void htmlResponseAndDeadPortEndInError() throws Exception {
        AudioCacheService service = newService("err.dat");
        String page = url("/page.html");
        // The server answers /page.html with text/html; the error message names that type and no
        // cache file is left.
        command(service, "DOWNLOAD", "FROM_URI", page);
        runPending();
        assertEquals(Status.ERROR, service.getItem(page).status);
        assertTrue(received("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        assertFalse(new File(service.getCachePath(page)).exists());

        // closedPort binds a free port and closes it again, so the connection is refused and the
        // download ends in ERROR.
        String dead = "http://127.0.0.1:" + AndroidHost.closedPort() + "/song.mp3";
        broadcasts.clear();
        command(service, "DOWNLOAD", "FROM_URI", dead);
        runPending();
        assertEquals(Status.ERROR, service.getItem(dead).status);
        assertNotNull(received("ERROR"));
    }

    @Test
    public void cancelSentBeforeQueuedRequestRunsEndsCancelled() throws Exception {
        AudioCacheService service = newService("cancel.dat");
        String uri = url("/song.mp3");
        command(service, "DOWNLOAD", "FROM_URI", uri);
        Intent request = nextStarted(FileDownloader.class);
        // A separate downloader, added to controllers so that tearDown destroys it.
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class).create();
        controllers.add(downloader);
        Intent cancel = new Intent(P + "FileDownloader.action.CANCEL");
        cancel.putExtra(EXTRA + "FROM_URI", uri);
        cancel.putExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis());
        // The CANCEL reaches the downloader through onStartCommand before its worker handles the
        // queued request.
        downloader.get().onStartCommand(cancel, 0, 1);
        downloader.get().onHandleIntent(request);
        idle();
        assertEquals(Status.CANCELLED, service.getItem(uri).status);
        // A hit count of 0 shows that the cancelled request never reached the server, and nothing
        // was written at TO_PATH.
        assertEquals(0, hits.get());
        assertFalse(new File(request.getStringExtra(EXTRA + "TO_PATH")).exists());
    }

    @Test
    public void deleteRemovesFileAndBroadcastsDeleted() throws Exception {
        AudioCacheService service = newService("del.dat");
        String uri = downloadSong(service);
        File file = new File(service.getCachePath(uri));
        assertTrue(file.exists());
        command(service, "DELETE", "FROM_URI", uri);
        // DeleteFileTask's background work runs inside execute, and this idle delivers what it
        // posts back to the main looper.
        idle();
        assertFalse(file.exists());
        assertEquals(file.getPath(), received("DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(service.getItem(uri).downloaded);
        // A deleted entry stays in the cache as READY and no longer downloaded.
        assertEquals(Status.READY, service.getItem(uri).status);
    }

    @Test
    public void downloadForAnotherCacheIsRecordedInThatFile() throws Exception {
        AudioCacheService service = newService("other.dat");
        String uri = url("/song.mp3");
        command(service, "DOWNLOAD", "FROM_URI", uri);
        Intent request = nextStarted(FileDownloader.class);
        // The switch to now.dat happens after the request for other.dat was recorded and before it
        // runs.
        service.switchCache("now.dat", false);
        run(request);
        runPending();
        // The download is recorded in other.dat, with the path that the request named in TO_PATH,
        // not in the current cache.
        assertFalse(service.isItemDownloaded(uri));
        AudioCacheMap other = new AudioCacheMap(null);
        other.load(app, "other.dat", new CancelFlag());
        assertTrue(other.getItem(uri).downloaded);
        assertEquals(Status.DOWNLOADED, other.getStatus(uri));
        assertEquals(request.getStringExtra(EXTRA + "TO_PATH"), other.getPath(uri));
        assertEquals(uri, received("DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
    }

    // ---- map rules ----

    @Test
    public void mergeFromTakesMissingAndDownloadedEntries() {
        AudioCacheMap map = new AudioCacheMap(null);
        map.setPath("a", "/mine/a");
        map.setPath("b", "/mine/b");
        map.setFlag("b", true);
        AudioCacheMap other = new AudioCacheMap(null);
        other.setPath("a", "/other/a");
        other.setFlag("a", true);
        other.setPath("b", "/other/b");
        other.setPath("c", "/other/c");
        // a is taken because the other map's copy is downloaded, b stays because only this map's
        // copy is downloaded, and c is new.
        map.mergeFrom(other);
        assertEquals("/other/a", map.getPath("a"));
        assertEquals("/mine/b", map.getPath("b"));
        assertEquals("/other/c", map.getPath("c"));
    }

    @Test
    public void newPathGivesDistinctFreshPathsInDirectory() throws Exception {
        AudioCacheMap map = new AudioCacheMap(null);
        // The same URI twice gives two different paths, neither of them created yet, both in the
        // map's directory, and both ending in the URI's file name without the query.
        File first = new File(map.newPath("http://h/dir/song.mp3?x=1"));
        File second = new File(map.newPath("http://h/dir/song.mp3?x=1"));
        assertNotEquals(first, second);
        assertFalse(first.exists() || second.exists());
        assertEquals(new File(map.getDirectory()), second.getParentFile());
        assertTrue(second.getName().endsWith("song.mp3"));
    }

    @Test
    public void setPathDeletesReplacedFileAndStatusReportsOnlyChanges() throws Exception {
        final List<String> events = new ArrayList<>();
        // Each path change is recorded as the URI, the old path and whether that file was deleted.
        AudioCacheMap map = new AudioCacheMap((uri, path, deleted) -> events.add(uri + " " + path + " " + deleted));
        map.itemStatusListener = (uri, status) -> events.add(uri + " " + status);
        File old = File.createTempFile("old", ".mp3");
        map.setPath("u", old.getPath());
        // Setting the same path again reports nothing; replacing it deletes the old file and
        // reports once.
        map.setPath("u", old.getPath());
        map.setPath("u", "/nowhere/new.mp3");
        map.setStatus("u", Status.QUEUED);
        // A repeated status is not reported either, so there are two events in all.
        map.setStatus("u", Status.QUEUED);
        assertFalse(old.exists());
        assertEquals(2, events.size());
        assertEquals("u " + old.getPath() + " true", events.get(0));
        assertEquals("u QUEUED", events.get(1));
    }

    @Test
    public void loadOfMissingFileThrowsFileNotFound() throws Exception {
        try {
            new AudioCacheMap(null).load(app, "missing.dat", new CancelFlag());
            // Reached only if load returns normally.
            fail();
        } catch (FileNotFoundException expected) {
        }
    }

    @Test
    public void cancelledLoadStopsEarly() throws Exception {
        AudioCacheMap map = new AudioCacheMap(null);
        map.setPath("a", "/a");
        map.setPath("b", "/b");
        map.save(app, "two.dat", new CancelFlag());
        CancelFlag cancelled = new CancelFlag();
        // A flag cancelled before the load stops it from adding any entry, and a later load with a
        // fresh flag still reads the whole file.
        cancelled.cancel();
        AudioCacheMap loaded = new AudioCacheMap(null);
        loaded.load(app, "two.dat", cancelled);
        assertFalse(loaded.contains("a") || loaded.contains("b"));
        loaded.load(app, "two.dat", new CancelFlag());
        assertEquals("/b", loaded.getPath("b"));
    }
}
