/*
 * Tests how the playlist is built, saved, reloaded and moved through. Small playlists are written
 * straight to the app's private file with `save` before an activity is launched through the shared
 * `AndroidHost`. The on-screen rows and the status stored by `Audio444457_PlaylistManager` then
 * show whether the saved file or the bundled resources were used. Separate tests check the
 * manager's error statuses, that a saved playlist loads back equal, and the next/previous, repeat
 * and shuffle rules on playlists built in memory.
 */
package com.prisatec.missionimpossibleringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;

/** The saved playlist and the playlist's rules. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private static final String FILE = "Audio444457_playlist.json";
    private static final String MANAGER = "com.prisatec.missionimpossibleringtones.Audio444457.PlaylistManager.action.";
    private final AndroidHost host = new AndroidHost();

    /**
     * Builds an in-memory playlist of ASSET tracks, one per title, with each title passed twice to
     * `setTracks` and a lowercased file name, so "Alpha" gives "alpha.wav".
     */
    private static Playlist playlist(String... titles) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio444457/playlist_869529_731979_444457", "Audio444457/playlist_869529_731979_444457");
        String[] files = new String[titles.length];
        String[] types = new String[titles.length];
        for (int i = 0; i < titles.length; i++) {
            files[i] = titles[i].toLowerCase() + ".wav";
            types[i] = "ASSET";
        }
        return expander.setTracks(files, titles, titles, types).build();
    }

    /**
     * Writes the playlist through `PlaylistLoader` into the same private file the app loads at
     * start, and try-with-resources closes the stream before the launch reads it.
     */
    private void save(Playlist playlist) throws IOException {
        try (DataOutputStream out = new DataOutputStream(host.app.openFileOutput(FILE, Context.MODE_PRIVATE))) {
            new Playlist.PlaylistLoader(playlist).write(out);
        }
    }

    /**
     * Joins the text of the recycler's attached child rows with single spaces, for example "Alpha
     * Beta", so only rows that are laid out are counted.
     */
    private static String rows(Audio444457 activity) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.append(((TextView) list.getChildAt(i)).getText()).append(' ');
        }
        return rows.toString().trim();
    }

    private PlaylistStatus status() {
        return Audio444457_PlaylistManager.readStatus(host.app);
    }

    @Test
    public void firstStartExpandsTheResourcesAndSavesThem() throws IOException {
        // With no saved file, the launch shows the three resource tracks and the manager ends at
        // SAVED, and reading the file back gives those 3 tracks.
        Audio444457 activity = host.launch();
        assertEquals("Theme Countdown Briefing", rows(activity));
        assertEquals(PlaylistStatus.SAVED, status());
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(host.app, FILE);
        assertEquals(3, new Playlist(loader, host.app).size());
    }

    @Test
    public void aFreshSavedPlaylistIsShownAndAStaleOneIsExpandedAgain() throws IOException {
        save(playlist("Alpha", "Beta"));
        assertEquals("Alpha Beta", rows(host.launch()));
        // The first activity is torn down and pending work is run before the file is backdated, so
        // the second launch starts fresh.
        host.controller.pause().stop().destroy();
        host.run();
        // 2 * 86400000 ms backdates the file by 48 hours, and the launch then treats the saved
        // list as stale and expands the resources again.
        new File(host.app.getFilesDir(), FILE).setLastModified(System.currentTimeMillis() - 2 * 86400000L);
        assertEquals("Theme Countdown Briefing", rows(host.launch()));
    }

    @Test
    public void refreshExpandsTheResourcesAgain() throws IOException {
        save(playlist("Alpha", "Beta"));
        Audio444457 activity = host.launch();
        // Refresh replaces the saved "Alpha Beta" with the resource tracks and saves them, even
        // though the saved file is fresh.
        shadowOf(activity).clickMenuItem(R.id.refresh);
        host.run();
        assertEquals("Theme Countdown Briefing", rows(activity));
        assertEquals(PlaylistStatus.SAVED, status());
        // The re-expanded playlist keeps the track that plays.
        ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(1).performClick();
        host.run();
        shadowOf(activity).clickMenuItem(R.id.refresh);
        host.run();
        assertTrue(host.describeScreen().contains(" > Countdown"));
    }

    @Test
    public void managerIntentsReportTheirErrors() {
        // With no current playlist there is nothing to write, so a SAVE ends at ERROR_SAVING.
        Audio444457_PlaylistManager.setCurrentPlaylist(null);
        host.deliver(new Intent(MANAGER + "SAVE", null, host.app, Audio444457_PlaylistManager.class)
                .putExtra("com.prisatec.missionimpossibleringtones.PlaylistManager.extra.FILENAME", FILE));
        assertEquals(PlaylistStatus.ERROR_SAVING, status());

        // The failed SAVE wrote no file, so the LOAD that follows reports NOT_FOUND.
        host.deliver(Audio444457_PlaylistManager.createLoadIntent(host.app, FILE));
        assertEquals(PlaylistStatus.NOT_FOUND, status());

        // A CANCEL that arrives while a LOAD is queued cancels it.
        Audio444457_PlaylistManager manager = host.service(Audio444457_PlaylistManager.class);
        // Calling `onStartCommand` directly only queues each intent on the service's worker
        // looper, so both LOAD (start id 1) and CANCEL (start id 2) are waiting before either
        // runs.
        manager.onStartCommand(Audio444457_PlaylistManager.createLoadIntent(host.app, FILE), 0, 1);
        manager.onStartCommand(new Intent(MANAGER + "CANCEL", null, host.app, Audio444457_PlaylistManager.class), 0, 2);
        // The worker looper is read from the private `mServiceLooper` field, and idling it runs
        // the queued LOAD after the CANCEL has marked it cancelled.
        Looper worker = ReflectionHelpers.getField(manager, "mServiceLooper");
        shadowOf(worker).idle();
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
    }

    @Test
    public void aSavedPlaylistLoadsBackEqual() throws IOException {
        // Shuffle mode, repeat-one, index 2, a shuffle order and a changed artist all differ from
        // the defaults, so each must survive the write and read to pass.
        Playlist saved = playlist("Alpha", "Beta", "Gamma");
        saved.playlistMode = Playlist.PlaylistMode.SHUFFLE;
        saved.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        saved.setCurrentIndex(2);
        saved.shuffle();
        saved.items.get(1).artist = "Artist";
        save(saved);
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(host.app, FILE);
        Playlist loaded = new Playlist(loader, host.app);
        assertEquals(saved.items, loaded.items);
        assertEquals(saved.shuffleOrder, loaded.shuffleOrder);
        assertEquals(2, loaded.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, loaded.repeatMode);
        assertEquals(Playlist.PlaylistMode.SHUFFLE, loaded.playlistMode);
        assertTrue(loaded.isSame(saved));
    }

    @Test(expected = FileNotFoundException.class)
    public void loadingAMissingFileThrowsFileNotFound() throws IOException {
        // A file that was never written makes `load` throw instead of giving an empty playlist.
        new Playlist.PlaylistLoader().load(host.app, "missing.json");
    }

    @Test
    public void nextAndPreviousStopAtTheEndsUnlessRepeatingAll() {
        Playlist playlist = playlist("A", "B", "C");
        // The first next on a fresh playlist lands on index 0, and previous from index 0 fails
        // because there is no repeat.
        assertTrue(playlist.next(Playlist.AdvanceMode.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        assertFalse(playlist.previous());
        playlist.setCurrentIndex(2);
        assertFalse(playlist.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(2, playlist.getCurrentIndex());
        // With ALL_TRACKS the ends wrap: next from 2 goes to 0 and previous from 0 goes back to 2.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(playlist.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void repeatOneReplaysOnlyAtATracksEnd() {
        Playlist playlist = playlist("A", "B");
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        playlist.setCurrentIndex(0);
        // Repeat-one replays index 0 only on an AUTOMATIC advance at a track's end, while a MANUAL
        // next still moves on to 1.
        assertTrue(playlist.next(Playlist.AdvanceMode.AUTOMATIC));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.next(Playlist.AdvanceMode.MANUAL));
        assertEquals(1, playlist.getCurrentIndex());
    }

    @Test
    public void shuffleStartsWithTheCurrentTrackAndVisitsEachOnce() {
        Playlist playlist = playlist("A", "B", "C", "D", "E");
        playlist.playlistMode = Playlist.PlaylistMode.SHUFFLE;
        playlist.setCurrentIndex(3);
        // Shuffling with index 3 current puts 3 first in `shuffleOrder`, so the four nexts follow
        // entries 1 to 4 and a fifth fails.
        playlist.shuffle();
        assertEquals(Integer.valueOf(3), playlist.shuffleOrder.get(0));
        boolean[] seen = new boolean[5];
        seen[3] = true;
        for (int i = 0; i < 4; i++) {
            assertTrue(playlist.next(Playlist.AdvanceMode.MANUAL));
            assertEquals(playlist.shuffleOrder.get(i + 1), Integer.valueOf(playlist.getCurrentIndex()));
            seen[playlist.getCurrentIndex()] = true;
        }
        assertFalse(playlist.next(Playlist.AdvanceMode.MANUAL));
        assertTrue(Arrays.toString(seen), seen[0] && seen[1] && seen[2] && seen[4]);
        // Index 5 is past the last of the five tracks, and `get` gives null there.
        assertNull(playlist.get(5));
    }
}
