/*
 * Runs the main screen's user actions against AudioService through AndroidHost. Each test starts
 * from a fresh launch, clicks views or menu items, then calls host.run() so queued work finishes
 * before the asserts read the views, the service and the shared preferences. The default list
 * holds Theme, Countdown and Briefing as rows 0 to 2. contextMenu is static and takes the host, so
 * RingtoneScreenTest drives the same long-press menu.
 */
package com.prisatec.missionimpossibleringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The screen's jobs, run from the app's start as a person would. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    private AndroidHost host;
    private Audio444457 activity;

    @Before
    public void launch() {
        host = new AndroidHost();
        activity = host.launch();
    }

    private View row(int index) {
        return ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(index);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Runs the work the click queued so the service and views are updated before the next
        // assert.
        host.run();
    }

    private void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        host.run();
    }

    /** Long-presses a row and picks an entry of its context menu. */
    static void contextMenu(AndroidHost host, View row, String entry) {
        // The long click has to be consumed; otherwise no context menu dialog opens.
        assertTrue(row.performLongClick());
        // The menu is read as the latest framework AlertDialog's list.
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            // Entries are matched by their text, and the first match is clicked.
            if (entry.equals(items.getItemAtPosition(i).toString())) {
                shadowOf(items).performItemClick(i);
                host.run();
                return;
            }
        }
        // Fails the test with the entry's name when the menu lacks it.
        throw new AssertionError("No context menu entry " + entry);
    }

    private AudioService service() {
        return host.service(AudioService.class);
    }

    private String text(int id) {
        return AndroidHost.text(activity, id);
    }

    private String pref(String key) {
        // The screen's settings live in a preference file named after AudioActivity, under keys
        // such as PLAYLIST_MODE and REPEAT_MODE.
        return activity.getSharedPreferences("com.prisatec.missionimpossibleringtones.AudioActivity", Context.MODE_PRIVATE).getString(key, null);
    }

    @Test
    public void launchShowsTheTracksAndNoTrack() {
        assertEquals("Ringtones", activity.getSupportActionBar().getTitle());
        assertEquals("Theme", ((TextView) row(0)).getText().toString());
        assertEquals("Briefing", ((TextView) row(2)).getText().toString());
        assertEquals("no track", text(R.id.track_title));
    }

    @Test
    public void tappedRowPlaysAndTheControlsFollow() {
        row(1).performClick();
        host.run();
        assertTrue(service().isPlaying());
        assertEquals("Countdown", text(R.id.track_title));
        assertEquals("1:23", text(R.id.time_total));
        assertEquals(AndroidHost.TRACK_MILLIS, ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        assertTrue(row(1).isSelected());
    }

    @Test
    public void pauseAndPlayButtons() {
        // Play with no row chosen starts row 0, Theme.
        click(R.id.play);
        assertTrue(service().isPlaying());
        assertEquals("Theme", text(R.id.track_title));
        click(R.id.pause);
        assertTrue(service().isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(service().isPlaying());
    }

    @Test
    public void nextAndPreviousMoveTheServiceWhenItPlaysThisList() {
        row(0).performClick();
        host.run();
        click(R.id.next);
        assertEquals("Countdown", service().getNowPlayingText());
        assertEquals("Countdown", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Theme", service().getNowPlayingText());
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        click(R.id.play);
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // fromUser is true, as for a drag, and 30000 ms reads as 0:30.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        host.run();
        assertEquals(30000, service().getCurrentPosition());
        assertEquals("0:30", text(R.id.time_current));
    }

    @Test
    public void shuffleIsStoredToldAndSharedWithTheService() {
        click(R.id.play);
        click(R.id.indicator_shuffle);
        assertEquals("SHUFFLE", pref("PLAYLIST_MODE"));
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        Playlist playing = service().getPlaylist();
        assertEquals(Playlist.PlaylistMode.SHUFFLE, playing.playlistMode);
        // The shuffle order covers all three tracks.
        assertEquals(3, playing.shuffleOrder.size());
        menu(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", pref("PLAYLIST_MODE"));
    }

    @Test
    public void repeatCyclesAndTheServiceFollowsItAtATracksEnd() {
        // Each tap moves the mode one step: OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
        click(R.id.indicator_repeat);
        assertEquals("ONE_TRACK", pref("REPEAT_MODE"));
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("ALL_TRACKS", pref("REPEAT_MODE"));
        click(R.id.indicator_repeat);
        assertEquals("OFF", pref("REPEAT_MODE"));
        menu(R.id.repeat_mode_single);
        row(2).performClick();
        host.run();
        // Idling 100 ms past the track's length lets it end; with single repeat, Briefing plays
        // again.
        ShadowLooper.idleMainLooper(AndroidHost.TRACK_MILLIS + 100, java.util.concurrent.TimeUnit.MILLISECONDS);
        host.run();
        assertTrue(service().isPlaying());
        assertEquals("Briefing", service().getNowPlayingText());
        menu(R.id.repeat_mode_off);
        // With repeat off, the end of Briefing leaves the service stopped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AndroidHost.TRACK_MILLIS + 100));
        host.run();
        assertTrue(service().isStopped());
    }

    @Test
    public void stopFromTheMenu() {
        click(R.id.play);
        menu(R.id.stop);
        assertTrue(service().isStopped());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shareFromTheMenuAndFromATrack() {
        click(R.id.play);
        menu(R.id.share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Theme", share.getStringExtra(Intent.EXTRA_TEXT));
        contextMenu(host, row(2), "Share");
        assertEquals("Listening to Briefing", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void goToCurrentTrackTellsItsToast() {
        menu(R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void autoPlayTrackExtraPlaysThatTrack() {
        // The first activity is destroyed before a new one is launched with the extra.
        host.controller.pause().stop().destroy();
        Intent intent = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
        // AutoPlayTrack 2 selects row 2, Briefing.
        activity = host.launch(intent.putExtra("AutoPlayTrack", 2));
        assertTrue(service().isPlaying());
        assertEquals("Briefing", text(R.id.track_title));
        assertNotNull(service().getCurrentItem());
        // Briefing is a local track, so the service is not streaming.
        assertFalse(service().isStreaming());
    }
}
