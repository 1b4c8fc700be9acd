package com.prisatec.missionimpossibleringtones;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the one AudioCacheService has open: the
 * map registered under that file name is used, or else the file is loaded, and the map is saved
 * back after the entry is marked downloaded.
 */
public class AudioCacheUpdater extends IntentService {

    /**
     * A new signal is created for each request; onDestroy on the main thread cancels it.
     */
    private volatile Cancellable cancelSignal;
    private LocalBroadcastManager broadcastManager;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        if (cancelSignal != null) {
            cancelSignal.cancel();
            cancelSignal = null;
        }
        super.onDestroy();
    }

    /**
     * Handles SET_DOWNLOADED and broadcasts SAVED, CANCELLED or ERROR (another action, no file
     * name or key, or an IO error) with the request's extras, KEY and PATH.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        AudioCacheSaver.startForegroundNotification(this);
        String filename = intent.getStringExtra("com.prisatec.missionimpossibleringtones.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.prisatec.missionimpossibleringtones.extra.KEY");
        String path = intent.getStringExtra("com.prisatec.missionimpossibleringtones.extra.PATH");
        String result = "ERROR";
        if ("com.prisatec.missionimpossibleringtones.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())
                && filename != null && filename.length() > 0 && key != null && key.length() > 0) {
            Cancellable signal = new CancelFlag();
            cancelSignal = signal;
            try {
                AudioCacheMap cache = AudioCacheService.getSharedCache(filename);
                if (cache == null) {
                    cache = new AudioCacheMap(null);
                    try {
                        cache.load(this, filename, signal);
                    } catch (FileNotFoundException e) {
                        // No file yet: the entry goes into a new map.
                    }
                }
                if (!signal.isCancelled()) {
                    cache.setPath(key, path);
                    cache.setFlag(key, true);
                    cache.setStatus(key, CacheItem.Status.DOWNLOADED);
                    cache.save(this, filename, signal);
                }
                result = signal.isCancelled() ? "CANCELLED" : "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent returnIntent = new Intent("com.prisatec.missionimpossibleringtones.AudioCacheUpdater.broadcast." + result);
        returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent.getExtras() != null) {
            returnIntent.putExtras(intent.getExtras());
        }
        returnIntent.putExtra("com.prisatec.missionimpossibleringtones.extra.KEY", key);
        returnIntent.putExtra("com.prisatec.missionimpossibleringtones.extra.PATH", path);
        broadcastManager.sendBroadcast(returnIntent);
        stopForeground(true);
    }
}
