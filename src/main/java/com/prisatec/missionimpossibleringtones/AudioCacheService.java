/*
 * Keeps an in-memory map of downloaded audio files, keyed by source URI, and coordinates the
 * helper services that fill and persist it. FileDownloader fetches a file, AudioCacheSaver and
 * AudioCacheLoader write and read a map under a cache file name, and AudioCacheUpdater records
 * downloads made for a cache that is no longer current. Requests arrive as start actions or as
 * calls on the bound instance. Outcomes come back as local broadcasts to four receivers registered
 * in onCreate, which update the map and re-announce events as AudioCache broadcasts. A static
 * registry of maps by file name lets a map be found again by name across service instances.
 * Status-change and save timestamps decide whether a save is needed, and a count of running
 * downloads keeps the service in the foreground until the last one ends.
 */
package com.prisatec.missionimpossibleringtones;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.prisatec.missionimpossibleringtones.AudioCacheMap.FileDeleteListener;
import com.prisatec.missionimpossibleringtones.CacheItem.Status;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheStatusCallback {
    /**
     * Static, so every instance of this service in the process shares it and it outlives
     * onDestroy. It is created on the first registration with a non-empty name, so it stays null
     * until then and getSharedCache returns null. Keys are cache file names; ConcurrentHashMap
     * rejects null keys and values, and registerSharedCache checks both before writing.
     */
    private static Map<String, AudioCacheMap> sharedCaches;
    /**
     * Name of the cache this service works on; empty means none. switchCache sets it and
     * closeCache clears it. SAVE_CACHE and LOAD_CACHE fall back to it, saveIfChanged saves under
     * it, and FileDownloaderReceiver compares a download's cache name with it to decide whether
     * the result belongs to the current cache.
     */
    String currentFileName = "";
    /**
     * Milliseconds since the epoch at which the last save confirmed by SAVED for this instance
     * started; 0 until the first one.
     */
    private long lastSaveTime;
    /**
     * Set when startSaver hands a save off, and copied to lastSaveTime only if that same save
     * reports SAVED.
     */
    private long savingStartTime;
    /**
     * Moved to the current time on each item status change and after a load or merge; the cache
     * counts as unsaved while this is later than lastSaveTime.
     */
    private long lastActivityTime;
    /**
     * A cache name whose load waits for the running save. Each saver outcome for the running save
     * starts it when non-empty and clears it, and loadCache clears it when it starts that same
     * name.
     */
    private String pendingLoadFileName = "";
    /**
     * Name of the load handed to AudioCacheLoader and not yet answered; loadCache ignores a second
     * request for it, and loader results that name another file do not clear it.
     */
    private String loadingFileName;
    /**
     * Name of the save in progress; startSaver drops a second request under this name, and saver
     * results carrying any other name are ignored. Reset to empty in onCreate and onDestroy.
     */
    private String savingFileName;
    /**
     * URIs of downloads this instance is waiting on, added by startDownload and by DOWNLOADING
     * broadcasts. An ArraySet, so a URI is held once, and set back to null whenever its last entry
     * is removed, so every reader must allow null.
     */
    private Set<String> pendingDownloads;
    /**
     * Raised only by startDownload when a download is handed to FileDownloader, lowered by the
     * receivers when a download ends. On reaching zero it is clamped there, never negative, and
     * the service saves if needed and leaves the foreground.
     */
    private int activeDownloadCount;
    private NotificationManager notificationManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Built once and reused, so content text and progress set for one download stay on it until
     * overwritten; startDownload clears the text before reusing it.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Turns a deletion reported by the map into a DELETED broadcast, or into an ERROR broadcast
     * naming the path when deletion failed. Attached to every map this service creates or adopts,
     * and detached on close and destroy.
     */
    private FileDeleteListener cacheListener = new FileDeleteListener() {
        @Override
        public final void onFileDeleted(String fromUri, String toPath, boolean deleted) {
            if (deleted)
                sendDeletedBroadcast(fromUri, toPath);
            else
                sendErrorBroadcastFor(fromUri, getString(R.string.unable_to_delete_file, toPath));
        }
    };


    /**
     * Map of the current cache, replaced by switchCache and by a merge-and-delete load and set to
     * null in onDestroy. The receivers read it without a null check, and onDestroy unregisters
     * them before nulling it. The initializer gives it only the delete listener; onCreate adds the
     * status listener.
     */
    AudioCacheMap audioCacheMap = new AudioCacheMap(cacheListener);
    /**
     * Obtained in onCreate; every send and every receiver registration goes through it, so none of
     * them may run before onCreate.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Optional extra observer of item status changes, called after the STATUS_CHANGE broadcast
     * when non-null.
     */
    private Listener statusListener;
    /**
     * Attached as itemStatusListener to the current map. On each change it moves lastActivityTime,
     * which is what saveIfChanged and ONLY_IF_CHANGED saves test, then broadcasts the change and
     * forwards it.
     */
    private Listener cacheItemListener = new Listener() {
        @Override
        public final void onStatusChanged(String fromUri, Status status) {
            lastActivityTime = System.currentTimeMillis();
            sendStatusBroadcast(fromUri, status);
            // Read once into a local so the null check and the call use the same listener even if
            // the field is reassigned in between.
            Listener listener = statusListener;
            if (listener != null) {
                listener.onStatusChanged(fromUri, status);
            }
        }
    };

    /**
     * A null or empty name does nothing; a null map removes the entry, and a non-null map replaces
     * any earlier one under that name, so registering "a" twice keeps only the second map.
     */
    public static void registerSharedCache(String audioCacheFileName, AudioCacheMap cacheMap) {
        if (audioCacheFileName != null && audioCacheFileName.length() > 0) {
            if (sharedCaches == null) {
                sharedCaches = new ConcurrentHashMap<>();
            }
            if (sharedCaches != null) {
                if (cacheMap != null) {
                    sharedCaches.put(audioCacheFileName, cacheMap);
                } else {
                    sharedCaches.remove(audioCacheFileName);
                }
            }
        }
    }

    /**
     * Reports whether markNotFound flagged this name, reading the private preferences file
     * "AudioCacheService" under the key "notfound_" plus the name. An empty name returns false
     * without reading preferences; the name is used without a null check, so callers pass a
     * non-null name.
     */
    static boolean hasNotFoundFlag(Context activity, String audioCacheFileName) {
        boolean notFound = false;
        if (audioCacheFileName.length() > 0) {
            SharedPreferences sharedPrefs = activity.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPrefs != null) {
                notFound = sharedPrefs.getBoolean("notfound_" + audioCacheFileName, false);
            }
        }
        return notFound;
    }

    /**
     * Saves the current cache only when a status change, load or merge came after the start of the
     * last confirmed save; an empty currentFileName makes startSaver do nothing.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentFileName, audioCacheMap);
        }
    }

    /**
     * Null for a null or empty name, before any registration, or when nothing is registered under
     * the name.
     */
    public static AudioCacheMap getSharedCache(String cacheFileName) {
        if (cacheFileName != null && cacheFileName.length() > 0 && sharedCaches != null)
            return sharedCaches.get(cacheFileName);
        else
            return null;
    }

    /**
     * Sets the flag hasNotFoundFlag reads. apply() updates the in-memory preferences at once and
     * writes to disk in the background, so a read right after already sees true.
     */
    private static void markNotFound(Context activity, String audioCacheFileName) {
        if (audioCacheFileName != null && audioCacheFileName.length() > 0) {
            SharedPreferences sharedPrefs = activity.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPrefs != null) {
                SharedPreferences.Editor editor = sharedPrefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + audioCacheFileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * The save service receives only the file name, so the map is first registered under that name
     * in sharedCaches. savingFileName and savingStartTime are set before the start so the result
     * can be matched and dated. A request for the name already being saved is dropped, not queued;
     * a request for another name replaces savingFileName, and results for the earlier name are
     * then ignored.
     */
    private void startSaver(String filename, AudioCacheMap audioCacheMap) {
        if (filename != null && filename.length() > 0 && audioCacheMap != null) {
            if (filename.equals(savingFileName)) return;
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerSharedCache(filename, audioCacheMap);
            intent.putExtra("com.prisatec.missionimpossibleringtones.extra.FILENAME", filename);
            savingFileName = filename;
            savingStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Example: a save starting at 1000 sets lastSaveTime to 1000 when SAVED arrives; a status
     * change at 1500 during that save leaves 1500 > 1000, so this stays true and the next
     * saveIfChanged saves again.
     */
    private boolean hasUnsavedChanges() {
        return lastActivityTime > lastSaveTime;
    }

    /**
     * Channel "audio_cache" is created in onCreate on Android O and later. The notification is
     * ongoing and alerts only once, so the progress updates posted under the same id do not alert
     * again and it cannot be swiped away while downloads run.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Created lazily because every removal path sets the set back to null once it is empty.
     */
    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * Carries an empty FILE extra and no ERROR_MESSAGE, so receivers cannot tell which item
     * failed; used for saver and loader failures and for download errors that arrive without a
     * message.
     */
    final void sendErrorBroadcast() {
        Intent intent = new Intent();
        intent.setAction("com.prisatec.missionimpossibleringtones.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.prisatec.missionimpossibleringtones.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Saves whether or not anything changed; unlike saveIfChanged it takes the name from the
     * caller, and an empty name does nothing.
     */
    final void saveCache(String filename) {
        startSaver(filename, audioCacheMap);
    }

    /**
     * Detaches the current map from this service when cacheFileName is the current cache. The map
     * stays in sharedCaches, where a save started for it reads it.
     */
    final void closeCache(String cacheFileName) {
        if (cacheFileName != null && cacheFileName.length() > 0 && cacheFileName.equals(currentFileName)) {
            if (audioCacheMap != null) {
                // With the listeners gone, status changes on the detached map no longer move
                // lastActivityTime or send broadcasts from this service. The field still points at
                // the map until switchCache or a load replaces it.
                audioCacheMap.itemStatusListener = null;
                audioCacheMap.fileDeleteListener = null;
            }
            currentFileName = "";
        }
    }

    /**
     * A relative path resolves inside the cache directory; an absolute path is returned as is.
     */
    final String getCachedFilePath(String path) {
        File file = new File(path);
        // With no map, a relative path comes back unchanged. Example: "song.mp3" with cache
        // directory "/data/audio" gives "/data/audio/song.mp3".
        if (!file.isAbsolute() && audioCacheMap != null) {
            file = new File(audioCacheMap.getDirectory(), path);
        }
        return file.getPath();
    }

    /**
     * setItemProgress, setItemStatus and setItemFlag do nothing when no map is held, as after
     * onDestroy.
     */
    @SuppressWarnings("WeakerAccess")
    public final void setItemProgress(String fromUri, int progress) {
        if (audioCacheMap != null) {
            audioCacheMap.setProgress(fromUri, progress);
        }
    }

    @SuppressWarnings("WeakerAccess")
    public final void setItemStatus(String fromUri, Status status) {
        if (audioCacheMap != null) {
            audioCacheMap.setStatus(fromUri, status);
        }
    }

    final void sendDownloadedBroadcast(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.prisatec.missionimpossibleringtones.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.prisatec.missionimpossibleringtones.extra.FROM_URI", fromUri);
        intent.putExtra("com.prisatec.missionimpossibleringtones.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * With no map registered under the name, a fresh empty map becomes current and is registered,
     * and a load of the file is started; the previous map is dropped unmerged whatever
     * mergeExisting says. With a registered map, it is adopted with this service's listeners, and
     * when mergeExisting is set and it is a different object, the current map's entries are merged
     * into it first. currentFileName is set in both cases, so the later LOADED result for this
     * name is recognised as the current cache.
     */
    final void switchCache(String cacheFileName, boolean mergeExisting) {
        AudioCacheMap cacheMap = getSharedCache(cacheFileName);
        if (cacheMap == null) {
            audioCacheMap = new AudioCacheMap(cacheListener);
            audioCacheMap.itemStatusListener = cacheItemListener;
            registerSharedCache(cacheFileName, this.audioCacheMap);
            loadCache(cacheFileName);
        } else {
            cacheMap.fileDeleteListener = cacheListener;
            cacheMap.itemStatusListener = cacheItemListener;
            if (mergeExisting && audioCacheMap != null && cacheMap != audioCacheMap) {
                cacheMap.mergeFrom(audioCacheMap);
            }
            audioCacheMap = cacheMap;
        }
        currentFileName = cacheFileName;
    }

    /**
     * Returns true when the URI is already pending, when it is cached and its file exists (status
     * READY and an ALREADY_IN_CACHE broadcast), or when the download is handed to FileDownloader.
     * Returns false with no map, a null or empty URI, or when offline. A cached entry whose file
     * is gone falls through to a fresh download; overwrite only skips the cache check.
     */
    @SuppressWarnings("WeakerAccess")
    public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent pendingIntent) {
        if (isPendingDownload(fromUri)) return true;
        if (audioCacheMap != null && fromUri != null && fromUri.length() > 0) {
            if (!overwrite && audioCacheMap.isCached(fromUri)) {
                String toPath = audioCacheMap.getPath(fromUri);
                File file = new File(toPath);
                if (file.exists()) {
                    audioCacheMap.setStatus(fromUri, Status.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.prisatec.missionimpossibleringtones.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.prisatec.missionimpossibleringtones.extra.FROM_URI", fromUri);
                    intent.putExtra("com.prisatec.missionimpossibleringtones.extra.TO_PATH", toPath);
                    broadcastManager.sendBroadcast(intent);
                    return true;
                }
            }
            // Offline, nothing is counted or queued and the method returns false with the item's
            // status unchanged.
            if (NetworkUtils.isOnline()) {
                // Counted and shown only for a download that is handed to FileDownloader, whose
                // result ends it. Clears the file name left by an earlier download's progress text.
                Notification notification = getNotificationBuilder().setContentText("").build();
                activeDownloadCount += 1;
                // Uses the same notification id that PROGRESS updates post to, so progress
                // replaces this notification in place.
                startForeground(R.id.audio_download_notification, notification);
                // Stays QUEUED until FileDownloaderReceiver receives DOWNLOADING for this URI.
                audioCacheMap.setStatus(fromUri, Status.QUEUED);
                File dir = new File(audioCacheMap.getDirectory());
                dir.mkdirs();
                // A new path is generated even when one is already stored, as with overwrite or a
                // missing file, and it is stored before the intent reads it back as TO_PATH.
                String toPath = audioCacheMap.newPath(fromUri);
                audioCacheMap.setPath(fromUri, toPath);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.prisatec.missionimpossibleringtones.extra.FROM_URI", fromUri);
                intent.putExtra("com.prisatec.missionimpossibleringtones.extra.TO_PATH", audioCacheMap.getPath(fromUri));
                intent.putExtra("com.prisatec.missionimpossibleringtones.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.prisatec.missionimpossibleringtones.extra.AUTOPLAY", autoplay);
                // Lets FileDownloaderReceiver tell, when the result arrives, whether this cache is
                // still current; if another cache has been switched in meanwhile, a DOWNLOADED
                // result is forwarded to AudioCacheUpdater under this name.
                intent.putExtra("com.prisatec.missionimpossibleringtones.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.prisatec.missionimpossibleringtones.extra.TIMESTAMP", System.currentTimeMillis());
                if (pendingIntent != null) {
                    intent.putExtra("com.prisatec.missionimpossibleringtones.extra.AUTOPLAY_INTENT", pendingIntent);
                }
                intent.putExtra("com.prisatec.missionimpossibleringtones.extra.OVERWRITE", false);
                ArrayList<String> list = new ArrayList<>();
                list.add("text/html");
                intent.putStringArrayListExtra("com.prisatec.missionimpossibleringtones.extra.UNACCEPTABLE_MIME_TYPES", list);
                startService(intent);
                // The URI stays pending until a DOWNLOADED, CANCELLED or ERROR result removes it;
                // meanwhile repeated calls for it return true at once.
                addPendingDownload(fromUri);
                return true;
            }
        }
        return false;
    }

    /**
     * Null or empty names and a repeat of the load already in progress are ignored; any other name
     * replaces loadingFileName, so results for the earlier load no longer count as the load in
     * progress.
     */
    final void loadCache(String cacheFileName) {
        if (cacheFileName == null || cacheFileName.length() <= 0) return;
        if (cacheFileName.equals(loadingFileName)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.prisatec.missionimpossibleringtones.extra.FILENAME", cacheFileName);
        loadingFileName = cacheFileName;
        startService(intent);
        // A load started directly also satisfies a deferred request for the same name.
        if (cacheFileName.equals(pendingLoadFileName)) {
            pendingLoadFileName = "";
        }
    }

    /**
     * Sends the enum constant's name as a string, for example "DOWNLOADING".
     */
    private void sendStatusBroadcast(String fromUri, Status status) {
        Intent intent = new Intent();
        intent.setAction("com.prisatec.missionimpossibleringtones.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.prisatec.missionimpossibleringtones.extra.STATUS", status.name());
        intent.putExtra("com.prisatec.missionimpossibleringtones.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    final void sendDeletedBroadcast(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.prisatec.missionimpossibleringtones.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.prisatec.missionimpossibleringtones.extra.FROM_URI", fromUri);
        intent.putExtra("com.prisatec.missionimpossibleringtones.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    public final void setItemFlag(String fromUri, boolean downloaded) {
        if (audioCacheMap != null) {
            audioCacheMap.setFlag(fromUri, downloaded);
        }
    }

    /**
     * Carries the failed item's URI in FILE and a readable message, unlike sendErrorBroadcast.
     */
    final void sendErrorBroadcastFor(String fromUri, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.prisatec.missionimpossibleringtones.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.prisatec.missionimpossibleringtones.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.prisatec.missionimpossibleringtones.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * False when nothing is pending or the URI is null.
     */
    final boolean isPendingDownload(String fromUri) {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    /**
     * A plain download: no overwrite, no autoplay and no intent to fire.
     */
    @SuppressWarnings("WeakerAccess")
    public final boolean downloadItem(String fromUri) {
        return startDownload(fromUri, false, false, null);
    }

    /**
     * Needs a map, a non-empty URI, a network connection and a cached entry, otherwise returns
     * false. Once those hold it returns true at once, before any file is deleted: success or
     * failure arrives later as a DELETED or ERROR broadcast from the callback. An entry whose file
     * is already gone is reset to not downloaded and READY with no broadcast, and an empty stored
     * path changes nothing but still returns true.
     */
    @SuppressWarnings("WeakerAccess")
    public final boolean deleteItem(final String fromUri) {
        boolean result = false;
        if (audioCacheMap != null && fromUri != null && fromUri.length() > 0 && NetworkUtils.isOnline() && audioCacheMap.isCached(fromUri)) {
            final String toPath = audioCacheMap.getPath(fromUri);
            if (toPath != null && toPath.length() > 0) {
                File file = new File(toPath);
                if (file.exists()) {
                    new DeleteFileTask(new DeleteFileTask.AsyncTaskResultListener() {
                        @Override
                        public final void onResult(boolean result) {
                            if (result) {
                                // The entry stays in the map with its downloaded flag cleared and
                                // status READY.
                                audioCacheMap.setFlag(fromUri, false);
                                audioCacheMap.setStatus(fromUri, Status.READY);
                                sendDeletedBroadcast(fromUri, toPath);
                            } else {
                                sendErrorBroadcastFor(fromUri, getString(R.string.unable_to_delete_file, toPath));
                            }
                        }
                    }).execute(toPath);
                } else {
                    audioCacheMap.setFlag(fromUri, false);
                    audioCacheMap.setStatus(fromUri, Status.READY);
                }
            }
            result = true;
        }
        return result;
    }

    @SuppressWarnings("WeakerAccess")
    public final CacheItem getItem(String fromUri) {
        if (audioCacheMap != null) {
            return audioCacheMap.getItem(fromUri);
        }
        return CacheItem.empty();
    }

    @SuppressWarnings("WeakerAccess")
    public final boolean isItemDownloaded(String fromUri) {
        if (audioCacheMap != null) {
            return audioCacheMap.contains(fromUri);
        }
        return false;
    }

    @SuppressWarnings({"WeakerAccess", "BooleanMethodIsAlwaysInverted"})
    public final boolean isInCache(String fromUri) {
        if (audioCacheMap != null) {
            return audioCacheMap.isCached(fromUri);
        }
        return false;
    }

    @SuppressWarnings("WeakerAccess")
    public final String getCachePath(String fromUri) {
        if (audioCacheMap != null) {
            return audioCacheMap.getPath(fromUri);
        }
        return "";
    }

    /**
     * Sent after a plain load of the current cache and after a merge-and-delete, carrying the
     * loaded file's name in both cases.
     */
    final void sendLoadedBroadcast(String cacheFileName) {
        Intent intent = new Intent();
        intent.setAction("com.prisatec.missionimpossibleringtones.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.prisatec.missionimpossibleringtones.extra.FILENAME", cacheFileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Shared by cancelled loads and cancelled saves; the file name alone does not tell which.
     */
    final void sendCancelledBroadcast(String cacheFileName) {
        Intent intent = new Intent();
        intent.setAction("com.prisatec.missionimpossibleringtones.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.prisatec.missionimpossibleringtones.extra.FILENAME", cacheFileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Each bind gets a new binder wrapping this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true makes Android call onRebind, rather than onBind, when clients bind again
     * after all have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must come first: the receiver registrations below and every broadcast method use it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O, while the builder names "audio_cache"
        // on every version. The channel has low importance, is hidden on the lock screen, and
        // shows no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
            );
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer has normally created a map already; a new one replaces null or
        // AudioCacheMap.EMPTY, and cacheItemListener is attached here in either case.
        if (audioCacheMap == null || audioCacheMap == AudioCacheMap.EMPTY){
            audioCacheMap = new AudioCacheMap(cacheListener);
        }
        audioCacheMap.itemStatusListener = cacheItemListener;

        // FileDownloader results for every cache file arrive at this receiver, which sorts them by
        // cache name.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.prisatec.missionimpossibleringtones.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.prisatec.missionimpossibleringtones.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.prisatec.missionimpossibleringtones.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.prisatec.missionimpossibleringtones.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.prisatec.missionimpossibleringtones.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.prisatec.missionimpossibleringtones.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.prisatec.missionimpossibleringtones.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.prisatec.missionimpossibleringtones.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // A new instance has no save running, so there is nothing to match results against
                // yet.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.prisatec.missionimpossibleringtones.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.prisatec.missionimpossibleringtones.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.prisatec.missionimpossibleringtones.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.prisatec.missionimpossibleringtones.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }

        // AudioCacheUpdater reports by item URI in KEY, not by the current cache name.
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.prisatec.missionimpossibleringtones.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.prisatec.missionimpossibleringtones.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.prisatec.missionimpossibleringtones.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Receivers are removed first, so the save started below runs with no receiver here to note
     * its result. savingFileName is cleared before saveIfChanged, so a save already running under
     * the current name does not block this final one. If a save is started, startSaver registers
     * the map in sharedCaches first, so it stays reachable by name after the field is nulled.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();
        if (audioCacheMap != null) {
            audioCacheMap.itemStatusListener = null;
            audioCacheMap.fileDeleteListener = null;
        }
        audioCacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Handles the action intents; returning START_NOT_STICKY means Android does not recreate the
     * service for these after killing it. Results of the work started here come back only as
     * broadcasts.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.prisatec.missionimpossibleringtones.AudioCache.action.START")) {
            // Starting the service is all this action does
        } else if (action.equals("com.prisatec.missionimpossibleringtones.AudioCache.action.SAVE_CACHE")) {
            String cacheFileName = intent.getStringExtra("com.prisatec.missionimpossibleringtones.extra.FILENAME");
            // A null or empty name falls back to the current cache; with neither, saveCache gets
            // an empty name and does nothing.
            if ((cacheFileName == null || cacheFileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                cacheFileName = currentFileName;
            }
            // With ONLY_IF_CHANGED set the save is skipped when nothing changed since the last
            // confirmed save. Example: lastActivityTime 2000 and lastSaveTime 2000 give no save;
            // without the extra the save always starts.
            if (!intent.getBooleanExtra("com.prisatec.missionimpossibleringtones.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()) {
                saveCache(cacheFileName);
            }
        } else if (action.equals("com.prisatec.missionimpossibleringtones.AudioCache.action.LOAD_CACHE")) {
            String cacheFileName = intent.getStringExtra("com.prisatec.missionimpossibleringtones.extra.FILENAME");
            if ((cacheFileName == null || cacheFileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                cacheFileName = currentFileName;
            }
            // Uses the same fallback as SAVE_CACHE; loadCache ignores an empty name.
            loadCache(cacheFileName);
        } else if (action.equals("com.prisatec.missionimpossibleringtones.AudioCache.action.SET_ITEM")) {
            // Not handled
        } else if (action.equals("com.prisatec.missionimpossibleringtones.AudioCache.action.DOWNLOAD")) {
            //Download
            startDownload(
                    intent.getStringExtra("com.prisatec.missionimpossibleringtones.extra.FROM_URI"),
                    intent.getBooleanExtra("com.prisatec.missionimpossibleringtones.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.prisatec.missionimpossibleringtones.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.prisatec.missionimpossibleringtones.extra.AUTOPLAY_INTENT")
            );
        } else if (action.equals("com.prisatec.missionimpossibleringtones.AudioCache.action.DELETE")) {
            //Delete
            deleteItem(intent.getStringExtra("com.prisatec.missionimpossibleringtones.extra.FROM_URI"));
        }

        return Service.START_NOT_STICKY;
    }

    /**
     * Only results naming the save in progress count. Each such outcome clears savingFileName and
     * then starts any load deferred in pendingLoadFileName; SAVED also advances lastSaveTime and
     * is re-sent as SAVED, CANCELLED as CANCELLED, and ERROR as the generic ERROR.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent param) {
            String action = param.getAction();
            if ("com.prisatec.missionimpossibleringtones.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String cacheFileName = param.getStringExtra("com.prisatec.missionimpossibleringtones.extra.FILENAME");
                if (cacheFileName != null && cacheFileName.equals(savingFileName)) {
                    // lastSaveTime moves only on a SAVED result for the file this instance is
                    // saving, to the time that save started: a change made while it ran stays
                    // unsaved.
                    lastSaveTime = savingStartTime;
                    Intent i = new Intent();
                    i.setAction("com.prisatec.missionimpossibleringtones.AudioCache.broadcast.SAVED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.prisatec.missionimpossibleringtones.extra.FILENAME", cacheFileName);
                    broadcastManager.sendBroadcast(i);
                    savingFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        // loadCache clears pendingLoadFileName when it starts that name; the clear
                        // after it also covers the case where loadCache skipped the name because
                        // that load is already running.
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            } else if ("com.prisatec.missionimpossibleringtones.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String cacheFileName = param.getStringExtra("com.prisatec.missionimpossibleringtones.extra.FILENAME");
                if (cacheFileName != null && cacheFileName.equals(savingFileName)) {
                    sendCancelledBroadcast(cacheFileName);
                    savingFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            } else if ("com.prisatec.missionimpossibleringtones.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String cacheFileName = param.getStringExtra("com.prisatec.missionimpossibleringtones.extra.FILENAME");
                if (cacheFileName != null && cacheFileName.equals(savingFileName)) {
                    sendErrorBroadcast();
                    savingFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheUpdater, which FileDownloaderReceiver starts for downloads
     * belonging to a cache other than the current one, naming the item by KEY. Only a URI still
     * pending here ends a counted download, and CANCELLED and ERROR send no broadcast of their
     * own.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent param) {
            String action = param.getAction();
            if ("com.prisatec.missionimpossibleringtones.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = param.getStringExtra("com.prisatec.missionimpossibleringtones.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = param.getStringExtra("com.prisatec.missionimpossibleringtones.extra.PATH");
                    // Fires the autoplay intent only when AUTOPLAY is set; a PendingIntent that
                    // was cancelled is ignored.
                    if (param.getBooleanExtra("com.prisatec.missionimpossibleringtones.extra.AUTOPLAY", false)) {
                        PendingIntent pintent = param.getParcelableExtra("com.prisatec.missionimpossibleringtones.extra.AUTOPLAY_INTENT");
                        if (pintent != null) {
                            try {
                                pintent.send();
                            } catch (PendingIntent.CanceledException ignore) {
                            }
                        }
                    }
                    // For a pending URI the download ends here: it leaves pendingDownloads, the
                    // count drops, and at zero the cache is saved if changed and the foreground
                    // notification is removed. Otherwise only the DOWNLOADED broadcast is sent.
                    if (isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        sendDownloadedBroadcast(fromUri, toPath);
                        activeDownloadCount -= 1;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            // Passing true also removes the download notification.
                            stopForeground(true);
                        }
                    } else {
                        sendDownloadedBroadcast(fromUri, toPath);
                    }
                }
            } else if ("com.prisatec.missionimpossibleringtones.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = param.getStringExtra("com.prisatec.missionimpossibleringtones.extra.KEY");
                if (fromUri != null && fromUri.length() > 0 && isPendingDownload(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    activeDownloadCount -= 1;
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.prisatec.missionimpossibleringtones.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = param.getStringExtra("com.prisatec.missionimpossibleringtones.extra.KEY");
                if (fromUri != null && fromUri.length() > 0 && isPendingDownload(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    activeDownloadCount -= 1;
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * isForUi is true when the result's cache name equals currentFileName. Otherwise a result is
     * still applied to the current map when that map contains the URI. A DOWNLOADED result for
     * another cache is also forwarded to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent param) {
            String action = param.getAction();
            boolean isForUi = false;
            // A result without a cache name leaves isForUi false, so it is applied only when the
            // current map contains the URI.
            String cacheFileName = param.getStringExtra("com.prisatec.missionimpossibleringtones.extra.AUDIO_CACHE_FILENAME");
            if (cacheFileName != null) {
                isForUi = cacheFileName.equals(currentFileName);
            }
            if ("com.prisatec.missionimpossibleringtones.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = param.getStringExtra("com.prisatec.missionimpossibleringtones.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isForUi || audioCacheMap.contains(fromUri)) {
                        String toPath = param.getStringExtra("com.prisatec.missionimpossibleringtones.extra.TO_PATH");
                        audioCacheMap.setStatus(fromUri, Status.DOWNLOADING);
                        // Marks the URI pending even when this instance did not start it, without
                        // raising activeDownloadCount.
                        addPendingDownload(fromUri);

                        Intent intent = new Intent();
                        intent.setAction("com.prisatec.missionimpossibleringtones.AudioCache.broadcast.DOWNLOADING");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra("com.prisatec.missionimpossibleringtones.extra.FROM_URI", fromUri);
                        intent.putExtra("com.prisatec.missionimpossibleringtones.extra.TO_PATH", toPath);
                        broadcastManager.sendBroadcast(intent);
                    }
                }
            }

            if ("com.prisatec.missionimpossibleringtones.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = param.getStringExtra("com.prisatec.missionimpossibleringtones.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isForUi || audioCacheMap.contains(fromUri)) {
                        String toPath = param.getStringExtra("com.prisatec.missionimpossibleringtones.extra.TO_PATH");
                        audioCacheMap.setFlag(fromUri, true);
                        audioCacheMap.setStatus(fromUri, Status.DOWNLOADED);
                        if (param.getBooleanExtra("com.prisatec.missionimpossibleringtones.extra.AUTOPLAY", false)) {
                            PendingIntent pintent = param.getParcelableExtra("com.prisatec.missionimpossibleringtones.extra.AUTOPLAY_INTENT");
                            if (pintent != null) {
                                try {
                                    pintent.send();
                                } catch (PendingIntent.CanceledException ignore) {
                                }
                            }
                        }
                        // Read before the URI is removed from pendingDownloads below; after the
                        // removal isPendingDownload would be false and the count would not drop.
                        boolean updateNotification = isForUi || isPendingDownload(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        sendDownloadedBroadcast(fromUri, toPath);
                        if (updateNotification) {
                            activeDownloadCount -= 1;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Downloads for another cache file are recorded by the updater service
                    if (!isForUi &&
                                    cacheFileName != null &&
                                    !cacheFileName.isEmpty()) {
                        // Runs whether or not the block above already applied the result to the
                        // current map; without a path the forward is skipped.
                        String toPath = param.getStringExtra("com.prisatec.missionimpossibleringtones.extra.TO_PATH");
                        if (fromUri != null &&
                                        !fromUri.isEmpty() &&
                                        toPath != null &&
                                        !toPath.isEmpty()) {
                            // Copies every extra of the result, including AUTOPLAY and
                            // AUTOPLAY_INTENT, then sets the cache name and the KEY and PATH
                            // extras.
                            Intent intent = new Intent("com.prisatec.missionimpossibleringtones.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            if (param != null) {
                                intent.putExtras(param.getExtras());
                            }
                            intent.putExtra("com.prisatec.missionimpossibleringtones.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                            intent.putExtra("com.prisatec.missionimpossibleringtones.extra.KEY", fromUri);
                            intent.putExtra("com.prisatec.missionimpossibleringtones.extra.PATH", toPath);
                            // Started as a foreground service, as the saver is.
                            ContextCompat.startForegroundService(AudioCacheService.this, intent);
                        }
                    }
                }
            } else if ("com.prisatec.missionimpossibleringtones.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = param.getStringExtra("com.prisatec.missionimpossibleringtones.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isForUi || audioCacheMap.contains(fromUri)) {
                        // Missing extras read as 0.
                        long bytesDownloaded = param.getLongExtra("com.prisatec.missionimpossibleringtones.extra.PROGRESS_BYTES", 0);
                        long totalBytes = param.getLongExtra("com.prisatec.missionimpossibleringtones.extra.TOTAL_BYTES", 0);
                        String toPath = param.getStringExtra("com.prisatec.missionimpossibleringtones.extra.TO_PATH");
                        // Show only the file name part of the path
                        if (toPath != null) {
                            // Example: "/data/audio/a.mp3" becomes "a.mp3"; a backslash is used
                            // only when there is no slash, and a path with neither is shown whole.
                            int i = toPath.lastIndexOf('/');
                            if (i < 0) i = toPath.lastIndexOf('\\');
                            if (i >= 0) toPath = toPath.substring(i + 1);
                        } else {
                            toPath = "";
                        }
                        NotificationCompat.Builder builder = getNotificationBuilder();
                        // A max of 0 with indeterminate false shows no progress bar, which is what
                        // a result without TOTAL_BYTES gives.
                        Notification notification = builder.setContentText(toPath).setProgress((int) totalBytes, (int) bytesDownloaded, false).build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.prisatec.missionimpossibleringtones.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = param.getStringExtra("com.prisatec.missionimpossibleringtones.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // A cancelled download sets status CANCELLED but sends no cancel broadcast of
                    // its own.
                    if (isForUi || audioCacheMap.contains(fromUri)) {
                        audioCacheMap.setStatus(fromUri, Status.CANCELLED);
                        // A result for the current cache ends a counted download even when the URI
                        // is not pending; the clamp keeps the count from going below zero.
                        boolean updateNotification = isForUi || isPendingDownload(fromUri);
                        if (updateNotification) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) pendingDownloads = null;
                            }
                            activeDownloadCount -= 1;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.prisatec.missionimpossibleringtones.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = param.getStringExtra("com.prisatec.missionimpossibleringtones.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isForUi || audioCacheMap.contains(fromUri)) {
                        audioCacheMap.setStatus(fromUri, Status.ERROR);
                        String errorMessage = param.getStringExtra("com.prisatec.missionimpossibleringtones.extra.ERROR_MESSAGE");
                        // A result with a message names the failed item; without one, the generic
                        // ERROR carries no URI.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            sendErrorBroadcastFor(fromUri, errorMessage);
                        } else {
                            sendErrorBroadcast();
                        }
                        boolean updateNotification = isForUi || isPendingDownload(fromUri);
                        if (updateNotification) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) pendingDownloads = null;
                            }
                            activeDownloadCount -= 1;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * A plain LOADED result for the current cache makes the loaded map current; one flagged
     * MERGE_AND_DELETE for another cache folds that cache into the current one and removes its
     * file. CANCELLED for the load in progress is re-sent. FILE_NOT_FOUND and ERROR become the
     * generic ERROR for a plain load in progress, while for a merge-and-delete load FILE_NOT_FOUND
     * only sets the not-found flag and ERROR is ignored.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent param) {
            String action = param.getAction();
            if ("com.prisatec.missionimpossibleringtones.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String cacheFileName = param.getStringExtra("com.prisatec.missionimpossibleringtones.extra.FILENAME");
                if (cacheFileName != null && cacheFileName.length() > 0) {
                    // The load is over, whichever of the cases below applies.
                    if (cacheFileName.equals(loadingFileName)) {
                        loadingFileName = "";
                    }
                    if (param.getBooleanExtra("com.prisatec.missionimpossibleringtones.extra.MERGE_AND_DELETE", false)) {
                        // Merge the loaded cache into the current one and delete its file
                        if (!cacheFileName.equals(currentFileName)) {
                            // The loaded map is found by name in sharedCaches; if none is
                            // registered, or the name is the current one, nothing else happens and
                            // no LOADED broadcast is sent.
                            AudioCacheMap map = getSharedCache(cacheFileName);
                            if (map != null) {
                                if (map != null) {
                                    map.fileDeleteListener = cacheListener;
                                    map.itemStatusListener = cacheItemListener;
                                    if (map != audioCacheMap && audioCacheMap != null) {
                                        // The current map's entries go into the loaded map, which
                                        // then becomes current and is registered under the current
                                        // name, so lookups by that name find the merged map.
                                        map.mergeFrom(audioCacheMap);
                                    }
                                    audioCacheMap = map;
                                    registerSharedCache(currentFileName, audioCacheMap);
                                }
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory; the deletion's result is not checked.
                                File file = getFileStreamPath(cacheFileName);
                                String audioFilePath = file.getAbsolutePath();
                                if (file.exists()) {
                                    new DeleteFileTask(new DeleteFileTask.AsyncTaskResultListener() {
                                        @Override
                                        public final void onResult(boolean result) {
                                        }
                                    }).execute(audioFilePath);
                                }
                                // The flag lets hasNotFoundFlag report this cache as gone after
                                // its file is removed, and its shared entry is dropped so no later
                                // lookup by that name returns the absorbed map.
                                markNotFound(AudioCacheService.this, cacheFileName);
                                if (cacheFileName != null && cacheFileName.length() > 0 && sharedCaches != null) {
                                    sharedCaches.remove(cacheFileName);
                                }
                                //Deleted and merged
                                lastActivityTime = System.currentTimeMillis();
                                // The merge changed the current cache, so lastActivityTime has
                                // been moved and a later saveIfChanged writes it; LOADED carries
                                // the absorbed file's name.
                                sendLoadedBroadcast(cacheFileName);
                                return;
                            }
                        }
                    } else if (cacheFileName.equals(currentFileName)) {
                        // Adopts the map registered under this name, merging the current map's
                        // entries into it when it is a different object.
                        switchCache(cacheFileName, true);
                        if (cacheFileName.equals(pendingLoadFileName)) {
                            pendingLoadFileName = "";
                        }
                        lastActivityTime = System.currentTimeMillis();
                        sendLoadedBroadcast(cacheFileName);
                        loadingFileName = "";
                    }
                }
            } else if ("com.prisatec.missionimpossibleringtones.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String cacheFileName = param.getStringExtra("com.prisatec.missionimpossibleringtones.extra.FILENAME");
                if (cacheFileName != null && cacheFileName.equals(loadingFileName)) {
                    sendCancelledBroadcast(cacheFileName);
                    loadingFileName = "";
                }
            } else if ("com.prisatec.missionimpossibleringtones.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String cacheFileName = param.getStringExtra("com.prisatec.missionimpossibleringtones.extra.FILENAME");
                if (param.getBooleanExtra("com.prisatec.missionimpossibleringtones.extra.MERGE_AND_DELETE", false)) {
                    // For a merge-and-delete load, a missing file is only recorded as not found,
                    // and nothing is broadcast.
                    markNotFound(AudioCacheService.this, cacheFileName);
                } else if (cacheFileName != null && cacheFileName.equals(loadingFileName)) {
                    sendErrorBroadcast();
                    loadingFileName = "";
                }
            } else if ("com.prisatec.missionimpossibleringtones.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String cacheFileName = param.getStringExtra("com.prisatec.missionimpossibleringtones.extra.FILENAME");
                if (!param.getBooleanExtra("com.prisatec.missionimpossibleringtones.extra.MERGE_AND_DELETE", false) &&
                        cacheFileName != null && cacheFileName.equals(loadingFileName)) {
                    sendErrorBroadcast();
                    loadingFileName = "";
                }
            }
        }
    }
}
