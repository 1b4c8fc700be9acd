package com.prisatec.missionimpossibleringtones;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This class manages loading, saving, and expanding the Playlist object.
 * The Playlist object is saved to and restored from a file in the internal data directory.
 */
public class Audio444457_PlaylistManager extends IntentService {

    /**
     * Shared by every instance of this service. LOAD and EXPAND replace it, while SAVE and EXPAND
     * read it. In onHandleIntent a local variable of the same name hides it, which is why the LOAD
     * branch assigns it through the class name.
     */
    private static Playlist loadedPlaylist = null;

    /**
     * These fields are volatile because onStartCommand writes them on the main thread while
     * onHandleIntent reads them on the worker thread.
     */
    private volatile boolean cancelled = false;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private LocalBroadcastManager broadcastManager;

    /**
     * Delegates loading a playlist to the PlaylistLoader inner class.
     * It builds a playlist object if loading was successful.
     * Otherwise it sets the status to STALE, NOT_FOUND, or ERROR_LOADING.
     */
    private Playlist loadPlaylist(String playlistFile, long CACHE_MAX_AGE_MSEC) {
        Playlist builtPlaylist = null;
        // Delegate loading to a PlaylistLoader, which also provides lastModified:
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The time is taken before loading. A file rewritten during the load then has
                // lastModified later than now, gives a negative age and counts as stale.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, playlistFile);
                // On cancel or an ERROR state without an exception, this returns null and leaves
                // the status at whatever the caller last stored, usually LOADING.
                if (!playlistLoader.isCancelled() && playlistLoader.state != Playlist.PlaylistLoader.LoaderState.ERROR) {
                    // Check for stale cache or problems during loading (future filedate):
                    long cacheAgeMSec = now - playlistLoader.lastModified;
                    // When CACHE_MAX_AGE_MSEC is specified (not zero) then check max age:
                    if ((CACHE_MAX_AGE_MSEC > 0) && (cacheAgeMSec < 0 || cacheAgeMSec > CACHE_MAX_AGE_MSEC)) {
                        // Mark the cache as stale:
                        updateStatus(PlaylistStatus.STALE);
                    }
                    // Otherwise build the playlist from the loader and mark it FRESH:
                    else {
                        // Status becomes FRESH and AudioService is notified before returning. On
                        // any failure path AudioService is never called.
                        builtPlaylist = new Playlist(playlistLoader, this);
                        updateStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(builtPlaylist);
                        return builtPlaylist;
                    }
                }
            }
            catch (FileNotFoundException fnfex) {
                // FileNotFoundException is a subclass of IOException, so this catch must stay
                // before the IOException one.
                updateStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioex) {
                ioex.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return builtPlaylist;
    }

    /** Creates a LOAD intent that can be used to inform this service the playlist is to be loaded from the given filename.
     * The intent sets no maximum age, so the loaded playlist is never considered stale.
     * @param applicationContext the context used to address this service.
     * @param filename Name of the file the playlist is stored in.
     * @return an Intent object that can be used in startService() */
    static Intent createLoadIntent(Context applicationContext, String filename) {
        Intent intent = new Intent(
                "com.prisatec.missionimpossibleringtones.Audio444457.PlaylistManager.action.LOAD",
                null, applicationContext, Audio444457_PlaylistManager.class);
        intent.putExtra("com.prisatec.missionimpossibleringtones.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 turns the age check off. Without this extra, onHandleIntent would fall
        // back to 86400000 ms (24 hours).
        intent.putExtra("com.prisatec.missionimpossibleringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the prefix used by this service's actions and broadcasts.
     * Example: "com.prisatec.missionimpossibleringtones.Audio444457.PlaylistManager.|fieldname|
     */
    public static String getActionPrefix() {
        // Every action and broadcast name of this service starts with this string. Changing it
        // breaks receivers that build names from it.
        return "com.prisatec.missionimpossibleringtones.Audio444457.PlaylistManager.";
    }

    /**
     * Retrieves status of the loaded, saved, and expanded playlist from the service's SharedPreferences bundle.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // Reads the persisted status rather than the instance field, so callers need no running
        // instance. It returns UNKNOWN if nothing was ever stored.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences statusPrefs = contextWrapper.getSharedPreferences(
                "com.prisatec.missionimpossibleringtones.Audio444457.PlaylistManager", MODE_PRIVATE);
        if (statusPrefs != null) {
            if (statusPrefs.contains("STATUS")) {
                // Only updateStatus writes this key, always with name(), so the string maps back
                // to a constant.
                status = PlaylistStatus.valueOf(
                        statusPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Replaces the shared playlist that the next EXPAND or SAVE request will use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }
    static Playlist getCurrentPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Returns true if the playlist is being expanded.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Saves the given playlist to a file in the app's internal data dir. If the file already exists, it will be overwritten!
     * @param playlist the playlist to save
     * @param playlistFile the name of the file to use
     */
    private void savePlaylist(Playlist playlist, String playlistFile) {
        // Broadcast error when the playlist or a filename is missing:
        if (playlist == null || playlistFile == null || "".equals(playlistFile)) {
            // The status must be set first because broadcastError copies the status field into its
            // STATUS extra.
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFile, null);
            return;
        }
        // Start saving, set status:
        updateStatus(PlaylistStatus.SAVING);
        // Use a PlaylistLoader to perform the IO:
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null) {
            return;
        }
        try {
            // The loader moves from SAVING to SAVED, or to ERROR if writing throws.
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.SAVING;
            DataOutputStream dos = null;
            try {
                // MODE_PRIVATE without MODE_APPEND truncates an existing file, so a failed write
                // can leave it partial.
                dos = new DataOutputStream(new BufferedOutputStream(openFileOutput(playlistFile, Context.MODE_PRIVATE)));
                playlistLoader.write(dos);
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.SAVED;
            }
            catch (IOException e) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.ERROR;
                // Rethrown so the outer catch reports ERROR_SAVING. flush() or close() in the
                // finally block can also throw, which reaches the same catch even after the state
                // became SAVED.
                throw e;
            }
            finally {
                if (dos != null) {
                    try {
                        dos.flush();
                    }
                    finally {
                        dos.close();
                    }
                }
            }

            // The playlist has been saved to file. Now set status and broadcast saved intent:
            updateStatus(PlaylistStatus.SAVED);

            // PLAYLIST_SAVED is sent only after the stored status reads SAVED.
            Intent intent = new Intent();
            intent.setAction("com.prisatec.missionimpossibleringtones.Audio444457.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.prisatec.missionimpossibleringtones.PlaylistManager.extra.FILENAME", playlistFile);
            broadcastManager.sendBroadcast(intent);
            return;
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        // Saving failed:
        updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(playlistFile, null);
    }

    /**
     * Sets the playlist status in the Shared Preferences bundle and keeps a reference in the status field.
     */
    private void updateStatus(PlaylistStatus playlistStatus) {
        // The field is set before the preferences are written so that broadcastError, which reads
        // the field, matches what readStatus will return.
        status = playlistStatus;
        // Store the status name so it can be read through readStatus():
        SharedPreferences pbundle = getSharedPreferences(
                "com.prisatec.missionimpossibleringtones.Audio444457.PlaylistManager", MODE_PRIVATE);
        if (pbundle != null) {
            SharedPreferences.Editor prefs = pbundle.edit();
            if (prefs != null) {
                prefs.putString("STATUS", playlistStatus.name());
                // commit() writes synchronously. When this returns, the value is on disk for
                // readStatus.
                prefs.commit();
            }
        }
    }

    /**
     * Broadcasts ERROR status information to all listeners in the default category.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.prisatec.missionimpossibleringtones.Audio444457.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // status starts as UNKNOWN and is only ever set to a constant, so name() has a value here.
        intent.putExtra("com.prisatec.missionimpossibleringtones.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.prisatec.missionimpossibleringtones.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.prisatec.missionimpossibleringtones.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Creates an instance of the service with its worker thread name.
     */
    public Audio444457_PlaylistManager() {
        super("Audio444457_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // All broadcasts go through this in-process manager, so it must exist before any intent is
        // handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader still saving is left alone so that an active save is not marked CANCELLED.
        // Loaders in a finished state are not touched either.
        if (status != PlaylistStatus.SAVING &&
                playlistLoader != null && (
                playlistLoader.state == Playlist.PlaylistLoader.LoaderState.LOADING ||
                playlistLoader.state == Playlist.PlaylistLoader.LoaderState.SAVING)) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (
                playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING ||
                playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.PENDING)) {
            // A pending expansion is cancelled too, not only a running one.
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Grabs message from passed-in Intent and handles the request. May block for long periods.
     * Executed on the service's worker thread.
     * @param intent The value passed to {@link #startService(android.content.Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            // LOAD action: retrieve previously built & saved playlist from data folder, broadcast result:
            if ("com.prisatec.missionimpossibleringtones.Audio444457.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored before the filename is checked, so an empty filename briefly
                // shows LOADING, then ERROR_LOADING.
                updateStatus(PlaylistStatus.LOADING);
                // Parse the Intent to retrieve the filename:
                String filename = intent.getStringExtra("com.prisatec.missionimpossibleringtones.PlaylistManager.extra.FILENAME");
                // With the default of 86400000 ms, a file older than 24 hours loads as STALE.
                // Given 90000000 ms of age, that is 25 hours, so the load is rejected.
                long maxAge = intent.getLongExtra("com.prisatec.missionimpossibleringtones.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);

                // Broadcast error when filename is missing:
                if (filename == null || "".equals(filename)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Try to load the playlist with a max age check:
                Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
                // Broadcast result:
                if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
                        (playlistExpander != null && playlistExpander.isCancelled())) {
                    // This overrides whatever loadPlaylist stored, including FRESH.
                    updateStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    if (loadedPlaylist != null) {
                        Intent returnIntent = new Intent();
                        returnIntent.setAction("com.prisatec.missionimpossibleringtones.Audio444457.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        returnIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Save for later use (expand, save), then broadcast
                        Audio444457_PlaylistManager.loadedPlaylist = loadedPlaylist;
                        returnIntent.putExtra("com.prisatec.missionimpossibleringtones.PlaylistManager.extra.FILENAME", filename);
                        returnIntent.putExtra("com.prisatec.missionimpossibleringtones.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);

                        broadcastManager.sendBroadcast(returnIntent);
                    }
                    else {
                        Intent returnIntent = new Intent();
                        returnIntent.setAction("com.prisatec.missionimpossibleringtones.Audio444457.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // STATUS tells receivers why: STALE, NOT_FOUND, ERROR_LOADING, or LOADING
                        // when the loader stopped without an exception.
                        returnIntent.putExtra("com.prisatec.missionimpossibleringtones.PlaylistManager.extra.STATUS", status.name());
                        returnIntent.putExtra("com.prisatec.missionimpossibleringtones.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(returnIntent);
                    }
                }
                return;
            }

            // EXPAND action: expand the current playlist's entries with provided resources, broadcast result:
            if ("com.prisatec.missionimpossibleringtones.Audio444457.PlaylistManager.action.EXPAND".equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);

                // Test for a loaded playlist:
                Playlist expandThis = loadedPlaylist;
                if (expandThis == null) {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // Parse intent for Resource IDs...
                String playlistId = expandThis.id;         // id of the playlist before expanding
                // All four ID extras must be present and name string-array resources.
                int filesResId = intent.getIntExtra("com.prisatec.missionimpossibleringtones.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.prisatec.missionimpossibleringtones.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.prisatec.missionimpossibleringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.prisatec.missionimpossibleringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("com.prisatec.missionimpossibleringtones.PlaylistManager.extra.FILENAME");
                // An empty filename disables saving. A missing (null) filename does not, and
                // savePlaylist then reports ERROR_SAVING.
                boolean saveMe = ! "".equals(filename) && intent.getBooleanExtra("com.prisatec.missionimpossibleringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                // Cancel and broadcast if flag has been set:
                Playlist expanded = null;
                if (cancelled) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, expandThis.id);
                }
                // Otherwise, expand the loaded playlist:
                else if (expandThis != null) {
                    // Retrieve resources and pass to the expander:
                    Resources resources = getResources();
                    if (resources != null) {
                        // The expander starts from the same id and path and copies the metadata
                        // below, so only the entries change.
                        playlistExpander = new Playlist.PlaylistExpander(expandThis.id, expandThis.path);
                        if (playlistExpander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            playlistExpander.name = expandThis.name;
                            playlistExpander.prefix = expandThis.prefix;
                            playlistExpander.folder = expandThis.folder;
                            playlistExpander.extra = expandThis.extra;
                            // Expand the playlist entries inside this same method, then retrieve the expanded playlist:
                            expanded = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // Check for the cancelled flag once more and broadcast cancelled Status only:
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                // At this point the playlist has been either expanded successfully or not...
                // Update and broadcast status.
                if (expanded != null) {
                    updateStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expanded);
                    // broadcastExpanded result:
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.prisatec.missionimpossibleringtones." +
                            "Audio444457.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Save for later use (save), then broadcast
                    loadedPlaylist = expanded;
                    broadcastIntent.putExtra("com.prisatec.missionimpossibleringtones.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    // Broadcast has been sent so we can safely save if needed:
                    if (saveMe) {
                        savePlaylist(expanded, filename);
                    }
                }
                else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, expandThis.id);
                }
                return;
            }

            // SAVE action: save the Playlist to the data dir...
            if ("com.prisatec.missionimpossibleringtones.Audio444457.PlaylistManager.action.SAVE".equals(action)) {
                updateStatus(PlaylistStatus.SAVING);
                // This saves whatever the shared field holds. If it is null, the result is
                // ERROR_SAVING plus an error broadcast.
                savePlaylist(loadedPlaylist, intent.getStringExtra("com.prisatec.missionimpossibleringtones.PlaylistManager.extra.FILENAME"));
                return;
            }

            // CANCEL action: already handled in onStartCommand():
            if ("com.prisatec.missionimpossibleringtones.Audio444457.PlaylistManager.action.CANCEL".equals(action)) {
                // CANCEL is still queued by super.onStartCommand and ends up here with nothing
                // left to do.
                return;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel takes effect while
        // the worker is busy with an earlier request.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.prisatec.missionimpossibleringtones.Audio444457.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // stopSelf() ends the service even with requests still queued. onDestroy then
                // cancels the loader and expander again.
                stopSelf();
            }
        }
        // This queues the intent for onHandleIntent on the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }
}
