/*
 * Drives the ringtone screen through Robolectric via AndroidHost: it launches the activity,
 * long-presses list rows and picks context menu entries through ScreenTest.contextMenu, then
 * checks the system sound settings and the rows in the host's media provider. Helpers set the
 * write-settings app op and the storage grant before launch. Other helpers walk the chain the
 * screen follows when these are missing: a prompt, then the system settings screen, then the
 * storage permission request. host.run() follows the simulated steps so queued work finishes
 * before the asserts. The live-stream tests write a playlist to private storage before launch and
 * serve stream status from a local HTTP server, which tearDown stops.
 */
package com.prisatec.missionimpossibleringtones;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.media.RingtoneManager.TYPE_ALARM;
import static android.media.RingtoneManager.TYPE_NOTIFICATION;
import static android.media.RingtoneManager.TYPE_RINGTONE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.util.List;

/** Setting a track as a sound and showing its info, from the app's start as a person would. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneScreenTest {
    private AndroidHost host;
    /**
     * Set by each test from host.launch(), or replaced after a recreate, since the helpers below
     * read views from it.
     */
    private Audio444457 activity;
    /**
     * Only launchWithLiveStream assigns it, so it stays null in every other test.
     */
    private HttpServer server;

    @Before
    public void setUp() {
        host = new AndroidHost();
        // Marked mounted before any launch because the copies made by the set-as entries go to
        // external public directories.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void tearDown() {
        if (server != null) {
            // A delay of 0 seconds stops the server without waiting for open exchanges, so the
            // port is released at once.
            server.stop(0);
        }
    }

    /** The "Modify system settings" switch of the app, as the Settings app sets it. */
    private void allowWriteSettings(boolean allowed) {
        // Off uses MODE_DEFAULT, the mode the switch has before the user ever changes it.
        AppOpsManager appOps = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_DEFAULT);
    }

    private void grantStorage() {
        // Granted in the shadow application, so the screen finds the permission already held; the
        // first test reaches the copy without answering any request.
        shadowOf(host.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
    }

    private View row(int index) {
        // getChildAt counts laid-out children, so the index matches the list position only while
        // all rows are on screen.
        return ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(index);
    }

    /** The type's default sound: the file of its media store row, or the bare setting. */
    private String defaultSound(int type) {
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
        ContentValues row = (uri != null) ? host.mediaProvider.rows.get(uri) : null;
        return (row != null) ? row.getAsString(MediaStore.MediaColumns.DATA) : (uri != null) ? uri.toString() : null;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Long-presses the row, picks the entry and, at the prompt, goes to the system settings. */
    private ShadowActivity.IntentForResult openWriteSettings(int row, String entry) {
        // The prompt only appears while the write-settings switch is off.
        ScreenTest.contextMenu(host, row(row), entry);
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        assertEquals("Permission to modify system settings is needed to set the sound.", text(prompt, android.R.id.message));
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the queued work of the click so the settings activity has been started before it is
        // read back.
        host.run();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals(Uri.parse("package:" + host.app.getPackageName()), settings.intent.getData());
        // Request code 50 is what the screen uses; the tests hand the returned intent to
        // receiveResult to simulate coming back.
        assertEquals(50, settings.requestCode);
        return settings;
    }

    /** The system's answer to the storage permission request that the screen made. */
    private void answerStorageRequest(int result) {
        // Takes the last request the shadow recorded, and expects it to ask for the storage
        // permission alone.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        // Granting before the callback makes the shadow report the permission as held, matching
        // the granted result; a denied result leaves it ungranted.
        if (result == PackageManager.PERMISSION_GRANTED) {
            grantStorage();
        }
        // Calls the callback directly with the screen's own request code, as the system would.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{result});
        host.run();
    }

    @Test
    public void eachSetAsEntryMakesTheTrackThatTypesDefault() {
        // Both are set before launch, so neither the prompt nor the storage request gets in the
        // way of the three entries.
        allowWriteSettings(true);
        grantStorage();
        activity = host.launch();

        ScreenTest.contextMenu(host, row(0), "Set as ringtone");
        ScreenTest.contextMenu(host, row(1), "Set as notification sound");
        ScreenTest.contextMenu(host, row(2), "Set as alarm sound");

        // Each copy lies in its type's public directory, in the media store flagged as that type only.
        int[] types = {TYPE_RINGTONE, TYPE_NOTIFICATION, TYPE_ALARM};
        String[] files = {"theme.wav", "countdown.wav", "briefing.wav"};
        String[] directories = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] flags = {MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_ALARM};
        // Index i ties row i to its type: row 0 ringtone, row 1 notification, row 2 alarm.
        for (int i = 0; i < types.length; i++) {
            File copy = new File(Environment.getExternalStoragePublicDirectory(directories[i]), files[i]);
            assertEquals(copy.getAbsolutePath(), defaultSound(types[i]));
            assertTrue(copy.length() > 0);
            ContentValues row = host.mediaProvider.rows.get(RingtoneManager.getActualDefaultRingtoneUri(host.app, types[i]));
            assertEquals("audio/x-wav", row.getAsString(MediaStore.MediaColumns.MIME_TYPE));
            assertFalse(row.getAsBoolean(MediaStore.Audio.Media.IS_MUSIC));
            // For i = 1 only IS_NOTIFICATION is true, while IS_RINGTONE and IS_ALARM are false.
            for (int j = 0; j < flags.length; j++) {
                assertEquals(i == j, row.getAsBoolean(flags[j]));
            }
        }
    }

    @Test
    public void withoutWriteSettingsThePromptLeadsToSettingsThenToTheStoragePermission() {
        allowWriteSettings(false);
        activity = host.launch();
        ShadowActivity.IntentForResult settings = openWriteSettings(1, "Set as notification sound");

        // The switch goes on before the result arrives, and the result is RESULT_CANCELED, so the
        // storage request that follows depends on the switch, not on the result code.
        allowWriteSettings(true);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        host.run();
        // Nothing is set yet, because storage has not been granted at this point.
        assertNull(defaultSound(TYPE_NOTIFICATION));
        answerStorageRequest(PackageManager.PERMISSION_GRANTED);

        // The value is passed as the message, so a failure shows the actual path.
        assertTrue(defaultSound(TYPE_NOTIFICATION), defaultSound(TYPE_NOTIFICATION).endsWith("/countdown.wav"));
    }

    @Test
    public void deniedPermissionsLeaveTheDefault() {
        // A uri that the mock provider does not hold, so defaultSound returns it unchanged and any
        // overwrite would show.
        String previous = "content://media/internal/audio/media/7";
        Settings.System.putString(host.app.getContentResolver(), Settings.System.ALARM_ALERT, previous);
        allowWriteSettings(false);
        activity = host.launch();

        // Back from the system settings with the switch still off: no storage request follows.
        ShadowActivity.IntentForResult settings = openWriteSettings(0, "Set as alarm sound");
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        host.run();
        // Null means the screen made no permission request at all.
        assertNull(shadowOf(activity).getLastRequestedPermission());

        // The second attempt, with the switch on, gets past the prompt to the storage request,
        // which is then denied.
        allowWriteSettings(true);
        ScreenTest.contextMenu(host, row(0), "Set as alarm sound");
        answerStorageRequest(PackageManager.PERMISSION_DENIED);

        assertEquals(previous, defaultSound(TYPE_ALARM));
        // An empty map shows that no copy was ever inserted into the media store.
        assertTrue(host.mediaProvider.rows.isEmpty());
    }

    /**
     * Launches with a fresh saved playlist of two live streams: one whose server reports its
     * status, and one on a port where no server answers.
     */
    private void launchWithLiveStream() throws Exception {
        // Going by the asserts below, 12 becomes the listeners, 40 the peak, 500 the max, 9 the
        // unique listeners, 128 the bitrate and the last field the stream's title.
        server = RingtoneAndTrackInfoTest.statusServer("<html><body>12,1,40,500,9,128,Agent Radio - Theme</body></html>");
        // No server listens on this port, so fetching the second stream's status fails.
        int deadPort = AndroidHost.closedPort();
        // The same value serves as the playlist's id, path and folder.
        String path = "Audio444457/playlist_869529_731979_444457";
        JSONObject item = new JSONObject().put("fileUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/stream")
                .put("title", "Radio").put("description", "Agent radio, live").put("type", "LIVE_STREAM");
        JSONObject dead = new JSONObject().put("fileUrl", "http://127.0.0.1:" + deadPort + "/stream")
                .put("title", "Dead").put("description", "Off air").put("type", "LIVE_STREAM");
        JSONObject playlist = new JSONObject().put("id", path).put("path", path).put("folder", path)
                .put("type", "AUTOMATIC").put("playlistMode", "SEQUENTIAL").put("repeatMode", "OFF")
                .put("items", new JSONArray().put(item).put(dead)).put("shuffleOrder", new JSONArray());
        // The playlist file is written before launch so the screen loads it instead of its default
        // tracks; the assert below checks that row 0 is "Radio".
        try (OutputStream out = host.app.openFileOutput("Audio444457_playlist.json", Context.MODE_PRIVATE)) {
            out.write(playlist.toString().getBytes("UTF-8"));
        }
        activity = host.launch();
        assertEquals("Radio", ((TextView) row(0)).getText().toString());
    }

    @Test
    public void liveStreamCannotBecomeASound() throws Exception {
        allowWriteSettings(true);
        grantStorage();
        launchWithLiveStream();

        ScreenTest.contextMenu(host, row(0), "Set as ringtone");

        // The toast is the only answer, and the ringtone setting stays unset.
        assertEquals("A live stream cannot be set as ringtone", ShadowToast.getTextOfLatestToast());
        assertNull(defaultSound(TYPE_RINGTONE));
    }

    @Test
    public void liveStreamInfoShowsTheServersStatusFigures() throws Exception {
        launchWithLiveStream();

        ScreenTest.contextMenu(host, row(0), "Track info");

        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        // The screen joins the info lines with the platform separator, so the expected text is
        // built the same way.
        String lines = System.getProperty("line.separator");
        // The stream title from the status body follows the item title after one blank line.
        assertEquals("Radio" + lines + lines + "Agent Radio - Theme", text(info, R.id.title_text));
        assertEquals("Agent radio, live", text(info, R.id.description_text));
        assertEquals(String.join(lines, "Stream is online", "Listeners: 12 (9 unique)", "Peak listeners: 40",
                "Max listeners: 500", "Bitrate: 128 kbps"), text(info, R.id.shoutcast_text));

        ((AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run();
        ScreenTest.contextMenu(host, row(1), "Track info");
        // The dead stream's info shows only title and description, with the status section hidden.
        assertInfo(ShadowDialog.getLatestDialog(), "Dead", "Off air");
    }

    @Test
    public void trackInfoShowsProgressThenTheInfoAgainAfterRotation() {
        activity = host.launch();

        ScreenTest.contextMenu(host, row(0), "Track info");

        List<Dialog> shown = ShadowDialog.getShownDialogs();
        Dialog info = shown.get(shown.size() - 1);
        // The progress dialog is the one shown just before the info dialog, and it has been
        // dismissed once the info is ready.
        ProgressDialog progress = (ProgressDialog) shown.get(shown.size() - 2);
        assertEquals("Getting track info…", shadowOf(progress).getMessage().toString());
        assertFalse(progress.isShowing());
        assertInfo(info, "Theme", "A short placeholder tone");

        host.recreate();
        // recreate() builds a new activity instance, so the field must point at it before row() is
        // used again.
        activity = host.controller.get();

        // The info dialog is shown again on the recreated screen.
        assertInfo(ShadowDialog.getLatestDialog(), "Theme", "A short placeholder tone");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run();
        ScreenTest.contextMenu(host, row(1), "Track info");
        assertInfo(ShadowDialog.getLatestDialog(), "Countdown", "Three rising beeps");
    }

    private static void assertInfo(Dialog info, String title, String description) {
        assertTrue(info.isShowing());
        assertEquals(title, text(info, R.id.title_text));
        assertEquals(description, text(info, R.id.description_text));
        // For a track without a status source, the status section is hidden.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }
}
