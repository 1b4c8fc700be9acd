/*
 * Downloads one HTTP URI to one file path per request on the IntentService worker thread, one
 * request at a time, and reports each stage as a local broadcast. A CANCEL intent is handled in
 * two steps: onStartCommand stores its timestamp in cancelTimes right away, and the queued copy
 * later reaches onHandleIntent only to be ignored. A download request is checked against
 * cancelTimes before it starts and before each chunk is written. The request first broadcasts
 * DOWNLOADING, then checks the response code and content type, then streams the body into the file
 * with PROGRESS broadcasts. It ends with DOWNLOADED, CANCELLED or ERROR, and the file is deleted
 * after a cancel or an IO error.
 */
package com.prisatec.missionimpossibleringtones;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one URI to one path per request and reports the outcome as local broadcasts. Every
 * broadcast carries all extras of its request.
 */
public class FileDownloader extends IntentService {
    /**
     * Each broadcast action is this prefix plus DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or
     * ERROR.
     */
    private static final String BROADCAST_PREFIX = "com.prisatec.missionimpossibleringtones.FileDownloader.broadcast.";
    /**
     * Progress is broadcast at most once per this many bytes.
     */
    private static final long PROGRESS_STEP = 64 * 1024;

    /**
     * Latest CANCEL timestamp by URI. Written on the main thread in onStartCommand, read on the
     * worker thread.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();
    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A request is cancelled when a CANCEL for its URI was received with a timestamp not earlier
     * than the request's.
     */
    private boolean isCancelled(String fromUri, long timestamp) {
        Long cancelTime = cancelTimes.get(fromUri);
        // Example: a request stamped 1000 is stopped by a CANCEL stamped 1000 or later, but not by
        // one stamped 999. A request made again after a cancel therefore goes ahead if it carries
        // a newer timestamp.
        return cancelTime != null && timestamp <= cancelTime;
    }

    private void broadcast(String name, Intent request, String errorMessage) {
        Intent intent = new Intent(BROADCAST_PREFIX + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (request.getExtras() != null) {
            intent.putExtras(request.getExtras());
        }
        if (errorMessage != null) {
            intent.putExtra("com.prisatec.missionimpossibleringtones.extra.ERROR_MESSAGE", errorMessage);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void sendProgressBroadcast(Intent request, long progressBytes, long totalBytes) {
        Intent intent = new Intent(BROADCAST_PREFIX + "PROGRESS");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // This is only called from the copy loop, after FROM_URI was read from the request, so its
        // extras are not null here.
        intent.putExtras(request.getExtras());
        intent.putExtra("com.prisatec.missionimpossibleringtones.extra.PROGRESS_BYTES", progressBytes);
        intent.putExtra("com.prisatec.missionimpossibleringtones.extra.TOTAL_BYTES", totalBytes);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || "com.prisatec.missionimpossibleringtones.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // The cancel was recorded in onStartCommand.
            return;
        }
        String fromUri = intent.getStringExtra("com.prisatec.missionimpossibleringtones.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.prisatec.missionimpossibleringtones.extra.TO_PATH");
        if (fromUri == null || fromUri.length() == 0 || toPath == null || toPath.length() == 0) {
            broadcast("ERROR", intent, "Missing download URI or path");
            return;
        }
        // A request without a TIMESTAMP gets 0, so any recorded CANCEL for its URI stops it.
        long timestamp = intent.getLongExtra("com.prisatec.missionimpossibleringtones.extra.TIMESTAMP", 0);
        if (isCancelled(fromUri, timestamp)) {
            broadcast("CANCELLED", intent, null);
            return;
        }
        // DOWNLOADING is sent before connecting, so a listener sees it even when the connection
        // fails right after.
        broadcast("DOWNLOADING", intent, null);

        File file = new File(toPath);
        HttpURLConnection connection = null;
        boolean cancelled = false;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String acceptHeader = intent.getStringExtra("com.prisatec.missionimpossibleringtones.extra.ACCEPT_HEADER");
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int responseCode = connection.getResponseCode();
            // Any status outside 200–299 fails before the file is opened, so an existing file at
            // the path is left as it is.
            if (responseCode < 200 || responseCode > 299) {
                broadcast("ERROR", intent, "HTTP " + responseCode + ": " + fromUri);
                return;
            }
            // Only the base type counts: "text/html; charset=utf-8" is "text/html".
            String contentType = connection.getContentType();
            ArrayList<String> unacceptableTypes = intent.getStringArrayListExtra("com.prisatec.missionimpossibleringtones.extra.UNACCEPTABLE_MIME_TYPES");
            if (contentType != null && unacceptableTypes != null) {
                // Example: "Audio/MPEG; charset=x" becomes "audio/mpeg", so the entries in the
                // list have to be lower-case base types.
                String baseType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableTypes.contains(baseType)) {
                    broadcast("ERROR", intent, "Unacceptable content type " + baseType + ": " + fromUri);
                    return;
                }
            }
            // HttpURLConnection gives -1 when the length is unknown, and that -1 is then sent as
            // TOTAL_BYTES.
            long totalBytes = connection.getContentLength();
            File parent = file.getParentFile();
            if (parent != null) {
                // The result of mkdirs is not checked; if the folder is still missing, the
                // FileOutputStream below throws and the request ends as ERROR.
                parent.mkdirs();
            }
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                long progressBytes = 0;
                long reportedBytes = 0;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // The check runs after a read and before its write, so the chunk just read is
                    // dropped once a cancel is seen.
                    if (isCancelled(fromUri, timestamp)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    // With reads of 8192 bytes and a step of 65536, the first PROGRESS goes out
                    // after the eighth full read, at 65536 bytes. The end of a download that falls
                    // short of a full step is not reported as PROGRESS.
                    if (progressBytes - reportedBytes >= PROGRESS_STEP) {
                        reportedBytes = progressBytes;
                        sendProgressBroadcast(intent, progressBytes, totalBytes);
                    }
                }
            }
            if (cancelled) {
                // The partly written file is removed, so nothing at the path looks like a finished
                // download.
                file.delete();
                broadcast("CANCELLED", intent, null);
            } else {
                broadcast("DOWNLOADED", intent, null);
            }
        } catch (IOException e) {
            e.printStackTrace();
            // Deletes whatever part of the file was written; the exception's text becomes
            // ERROR_MESSAGE.
            file.delete();
            broadcast("ERROR", intent, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * A CANCEL is recorded here on the main thread, before it is queued, so it reaches requests
     * queued ahead of it and the one running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.prisatec.missionimpossibleringtones.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            String fromUri = intent.getStringExtra("com.prisatec.missionimpossibleringtones.extra.FROM_URI");
            if (fromUri != null) {
                // A CANCEL without a TIMESTAMP uses the current time, so it stops every request
                // for that URI stamped up to now.
                long timestamp = intent.getLongExtra("com.prisatec.missionimpossibleringtones.extra.TIMESTAMP", System.currentTimeMillis());
                Long previous = cancelTimes.get(fromUri);
                // Only a later timestamp replaces the stored one, so a CANCEL that arrives late
                // with an older stamp cannot undo a newer one.
                if (previous == null || previous < timestamp) {
                    cancelTimes.put(fromUri, timestamp);
                }
            }
        }
        // The superclass queues every intent, CANCEL included, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
