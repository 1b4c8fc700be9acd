package com.prisatec.missionimpossibleringtones;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This class manages loading AudioTracks from an AudioCache file into AudioCacheService.
 * Loading can be cancelled through a cancel signal handed to the AudioCacheMap.
 */
public class AudioCacheLoader extends IntentService {

    /**
     * A new signal is created for each load request, and the cancel paths on the main thread reach
     * it through this field.
     */
    private volatile Cancellable cancelSignal;
    private LocalBroadcastManager broadcastManager;

    /**
     * Creates an instance of AudioCacheLoader with its worker thread name.
     */
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Tell any loading taking place to cancel:
        if (cancelSignal != null) {
            // Cleared after cancelling so a later destroy does not signal it twice.
            cancelSignal.cancel();
            cancelSignal = null;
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
        // Retrieve filename from intent bundle:
        String filename = intent.getStringExtra("com.prisatec.missionimpossibleringtones.extra.FILENAME");

        // Broadcast (and return) if missing:
        if (filename == null || filename.length() <= 0) {
            Intent returnIntent = new Intent();
            returnIntent.setAction("com.prisatec.missionimpossibleringtones.AudioCacheLoader.broadcast.ERROR");
            returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                // All request extras are copied back so receivers can match each result to its
                // request. The filename key here differs from the one the playlist service uses.
                returnIntent.putExtras(intent);
            }
            broadcastManager.sendBroadcast(returnIntent);
            return;
        }

        // A fresh signal per request means a cancel aimed at an earlier load does not affect this
        // one. The worker keeps its own reference, since onDestroy clears the field.
        Cancellable signal = new CancelFlag();
        cancelSignal = signal;
        try {
            // Load and Broadcast result:
            AudioCacheMap cache = new AudioCacheMap(null);
            // The signal is passed into the load, and the result is checked after load returns.
            cache.load(this, filename, signal);
            // Broadcast CANCELLED when cancelled during loading, LOADED otherwise:
            if (signal.isCancelled()) {
                Intent returnIntent = new Intent();
                returnIntent.setAction("com.prisatec.missionimpossibleringtones.AudioCacheLoader.broadcast.CANCELLED");
                returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    returnIntent.putExtras(intent.getExtras());
                }
                returnIntent.putExtra("com.prisatec.missionimpossibleringtones.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(returnIntent);
            }
            else {
                // Register the loaded cache with AudioCacheService:
                AudioCacheService.registerSharedCache(filename, cache);
                // Broadcast LOADED to inform of successful loading of the filename:
                Intent returnIntent = new Intent();
                returnIntent.setAction("com.prisatec.missionimpossibleringtones.AudioCacheLoader.broadcast.LOADED");
                returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    returnIntent.putExtras(intent.getExtras());
                }
                broadcastManager.sendBroadcast(returnIntent);
            }
            // Exit now in all cases:
            return;
        }
        catch (FileNotFoundException e) {
            // Broadcast FILE_NOT_FOUND when the cache file is missing:
            Intent returnIntent = new Intent();
            returnIntent.setAction("com.prisatec.missionimpossibleringtones.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                returnIntent.putExtras(intent.getExtras());
                broadcastManager.sendBroadcast(returnIntent);
            }
            else {
                broadcastManager.sendBroadcast(returnIntent);
            }
            return;
        }
        catch (IOException ioex) {
            ioex.printStackTrace();
        }

        // An IO error while loading triggers the error broadcast:
        Intent returnIntent = new Intent();
        returnIntent.setAction("com.prisatec.missionimpossibleringtones.AudioCacheLoader.broadcast.ERROR");
        returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            returnIntent.putExtras(intent.getExtras());
            broadcastManager.sendBroadcast(returnIntent);
        }
        else {
            broadcastManager.sendBroadcast(returnIntent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Test and perform cancel action first before calling super():
        if (intent != null) {
            final String action = intent.getAction();
            // A CANCEL arriving while no load is running has nothing to signal, but it still stops
            // the service.
            if (action != null && action.equals("com.prisatec.missionimpossibleringtones.AudioCacheLoader.action.CANCEL")) {
                if (cancelSignal != null) {
                    cancelSignal.cancel();
                }
                // The service stops even if requests are still queued. onDestroy signals the
                // running load again.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
