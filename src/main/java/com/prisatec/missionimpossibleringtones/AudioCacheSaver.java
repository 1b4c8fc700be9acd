package com.prisatec.missionimpossibleringtones;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Saves the cache map that AudioCacheService registered under a file name to that file. The
 * saving can be cancelled through a cancel signal handed to the AudioCacheMap.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * A new signal is created for each save request; onDestroy on the main thread cancels it.
     */
    private volatile Cancellable cancelSignal;
    private LocalBroadcastManager broadcastManager;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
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
     * The cache's services are started with startForegroundService, so on API 26+ they must go to
     * the foreground.
     */
    static void startForegroundNotification(Service service) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            service.startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(service, "audio_cache")
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .build());
        }
    }

    /**
     * Broadcasts SAVED, CANCELLED or ERROR (no file name, no registered map, or an IO error) with
     * the request's extras and FILENAME.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        startForegroundNotification(this);
        String filename = intent.getStringExtra("com.prisatec.missionimpossibleringtones.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getSharedCache(filename);
        String result = "ERROR";
        if (cache != null) {
            Cancellable signal = new CancelFlag();
            cancelSignal = signal;
            try {
                cache.save(this, filename, signal);
                result = signal.isCancelled() ? "CANCELLED" : "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent returnIntent = new Intent("com.prisatec.missionimpossibleringtones.AudioCacheSaver.broadcast." + result);
        returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent.getExtras() != null) {
            returnIntent.putExtras(intent.getExtras());
        }
        returnIntent.putExtra("com.prisatec.missionimpossibleringtones.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(returnIntent);
        stopForeground(true);
    }
}
