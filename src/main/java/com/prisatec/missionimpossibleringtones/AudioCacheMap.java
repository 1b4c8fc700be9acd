package com.prisatec.missionimpossibleringtones;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Cache entries by URI. The service uses it on the main thread while the loader, saver and updater
 * services use it on their worker threads, so every access to the entries is synchronized.
 * Listeners are called outside the lock.
 */
public class AudioCacheMap {
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Numbers the paths made by newPath, so two calls in the same millisecond still differ.
     */
    private static final AtomicLong pathCounter = new AtomicLong();

    private final Map<String, CacheItem> items = new HashMap<>();
    Listener itemStatusListener;
    FileDeleteListener fileDeleteListener;

    public AudioCacheMap(FileDeleteListener fileDeleteListener) {
        this.fileDeleteListener = fileDeleteListener;
    }

    private static CacheItem copyOf(CacheItem item) {
        CacheItem copy = new CacheItem();
        copy.localPath = item.localPath;
        copy.status = item.status;
        copy.downloaded = item.downloaded;
        copy.progress = item.progress;
        return copy;
    }

    /**
     * Copies of all entries, taken under the lock.
     */
    private synchronized Map<String, CacheItem> snapshot() {
        Map<String, CacheItem> copy = new HashMap<>();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            copy.put(entry.getKey(), copyOf(entry.getValue()));
        }
        return copy;
    }

    /**
     * Returns the entry for the URI, adding an empty one when it is missing. Callers hold the lock.
     */
    private CacheItem obtain(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            items.put(fromUri, item);
        }
        return item;
    }

    /**
     * Adds the entries read from the named file in the app's private files. Returns as soon as
     * the signal is cancelled, keeping the entries read so far. A missing file throws
     * FileNotFoundException.
     */
    public void load(Context context, String name, Cancellable cancellable) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(name)));
        try {
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                if (cancellable.isCancelled()) return;
                String fromUri = in.readUTF();
                CacheItem item = new CacheItem();
                item.localPath = in.readUTF();
                item.status = CacheItem.Status.valueOf(in.readUTF());
                item.downloaded = in.readBoolean();
                item.progress = in.readInt();
                synchronized (this) {
                    items.put(fromUri, item);
                }
            }
        } finally {
            in.close();
        }
    }

    /**
     * Writes a copy of all entries to the named file in the app's private files: the count, then
     * per entry the URI, path, status name, downloaded flag and progress. Stops writing as soon as
     * the signal is cancelled.
     */
    public void save(Context context, String name, Cancellable cancellable) throws IOException {
        Map<String, CacheItem> entries = snapshot();
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(name, Context.MODE_PRIVATE)));
        try {
            out.writeInt(entries.size());
            for (Map.Entry<String, CacheItem> entry : entries.entrySet()) {
                if (cancellable.isCancelled()) return;
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.localPath);
                out.writeUTF(item.status.name());
                out.writeBoolean(item.downloaded);
                out.writeInt(item.progress);
            }
        } finally {
            out.close();
        }
    }

    /**
     * Takes a copy of each entry of other where this map has none, or where other's is downloaded
     * and this one's is not.
     */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> otherItems = other.snapshot();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : otherItems.entrySet()) {
                CacheItem item = items.get(entry.getKey());
                if (item == null || (entry.getValue().downloaded && !item.downloaded)) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    public synchronized void setProgress(String fromUri, int progress) {
        obtain(fromUri).progress = progress;
    }

    /**
     * Adds the entry when missing. itemStatusListener is told only when the status changes.
     */
    public void setStatus(String fromUri, CacheItem.Status status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = obtain(fromUri);
            changed = item.status != status;
            item.status = status;
        }
        Listener listener = itemStatusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(fromUri, status);
        }
    }

    public synchronized CacheItem.Status getStatus(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null ? item.status : CacheItem.Status.NONE;
    }

    public synchronized void setFlag(String fromUri, boolean downloaded) {
        obtain(fromUri).downloaded = downloaded;
    }

    /**
     * When the entry had another path whose file exists, that file is deleted and
     * fileDeleteListener is told the result.
     */
    public void setPath(String fromUri, String toPath) {
        String oldPath;
        synchronized (this) {
            CacheItem item = obtain(fromUri);
            oldPath = item.localPath;
            item.localPath = toPath;
        }
        if (oldPath != null && oldPath.length() > 0 && !oldPath.equals(toPath)) {
            File oldFile = new File(oldPath);
            if (oldFile.exists()) {
                boolean deleted = oldFile.delete();
                FileDeleteListener listener = fileDeleteListener;
                if (listener != null) {
                    listener.onFileDeleted(fromUri, oldPath, deleted);
                }
            }
        }
    }

    /**
     * Returns "" when there is no entry or it has no path.
     */
    public synchronized String getPath(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null && item.localPath != null ? item.localPath : "";
    }

    /**
     * The app-specific directory on external storage that downloads are stored in.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.prisatec.missionimpossibleringtones/files/audio_cache").getPath();
    }

    /**
     * A path in getDirectory() for a file that does not exist yet, named after the URI's last path
     * segment behind a time and counter prefix. Example: "http://host/a/song.mp3" gives
     * ".../audio_cache/k3x9a1_1_song.mp3".
     */
    public String newPath(String fromUri) {
        String name = Uri.parse(fromUri).getLastPathSegment();
        if (name == null) name = "";
        // The decoded segment may hold characters that do not belong in a file name.
        name = name.replaceAll("[^A-Za-z0-9._-]", "_");
        File file;
        do {
            file = new File(getDirectory(), Long.toString(System.currentTimeMillis(), 36) + "_" + pathCounter.incrementAndGet() + "_" + name);
        } while (file.exists());
        return file.getPath();
    }

    /**
     * True when the entry exists and has a path, whether or not the file is there.
     */
    public synchronized boolean isCached(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null && item.localPath != null && item.localPath.length() > 0;
    }

    public synchronized boolean contains(String fromUri) {
        return items.containsKey(fromUri);
    }

    /**
     * The live entry, or the shared empty item when there is none.
     */
    public synchronized CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null ? item : CacheItem.empty();
    }

    public interface FileDeleteListener {
        void onFileDeleted(String fromUri, String toPath, boolean deleted);
    }
}
