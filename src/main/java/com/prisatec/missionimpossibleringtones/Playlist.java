package com.prisatec.missionimpossibleringtones;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one screen with the play position and the shuffle and repeat modes. The screen
 * and AudioService share one instance when they play the same playlist.
 */
public class Playlist {

    public enum Kind {
        AUTOMATIC, MANUAL
    }

    public enum PlaylistMode {
        SEQUENTIAL, SHUFFLE
    }

    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    /** MANUAL is a Next press; AUTOMATIC is the end of a track. */
    public enum AdvanceMode {
        MANUAL, AUTOMATIC
    }

    private static final Charset UTF_8 = Charset.forName("UTF-8");
    private static final Random random = new Random();

    public String id;
    public String name;
    public String path;
    public String folder;
    public String prefix;
    public String extra;
    public String className;
    public String category;
    public Kind type = Kind.AUTOMATIC;
    public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.State playerState = AudioService.State.Stopped;
    public List<AudioItem> items = new ArrayList<>();
    /** Play order of the item indexes while shuffling. */
    public List<Integer> shuffleOrder = new ArrayList<>();
    private int currentIndex = -1;

    Playlist() {
    }

    /** Builds the playlist that the loader read. */
    Playlist(PlaylistLoader loader, Context context) throws IOException {
        try {
            JSONObject json = loader.json;
            id = json.optString("id", null);
            name = json.optString("name", null);
            path = json.optString("path", null);
            folder = json.optString("folder", null);
            prefix = json.optString("prefix", null);
            extra = json.optString("extra", null);
            className = json.optString("className", null);
            category = json.optString("category", null);
            type = Kind.valueOf(json.getString("type"));
            playlistMode = PlaylistMode.valueOf(json.getString("playlistMode"));
            repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            JSONArray jsonItems = json.getJSONArray("items");
            for (int i = 0; i < jsonItems.length(); i++) {
                JSONObject jsonItem = jsonItems.getJSONObject(i);
                AudioItem item = new AudioItem(jsonItem.getString("fileUrl"), jsonItem.optString("title", null),
                        jsonItem.optString("description", null), AudioItem.Type.parse(jsonItem.optString("type")));
                item.artist = jsonItem.optString("artist", null);
                item.album = jsonItem.optString("album", null);
                item.year = jsonItem.optString("year", null);
                items.add(item);
            }
            JSONArray order = json.getJSONArray("shuffleOrder");
            for (int i = 0; i < order.length(); i++) {
                shuffleOrder.add(order.getInt(i));
            }
            setCurrentIndex(json.optInt("currentIndex", -1));
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Unreadable playlist", e);
        }
    }

    /** Reads the playlist setting: when on, the playlist is kept in a file and expanded by the manager. */
    static boolean isExpandable(Context context) {
        return context.getResources().getBoolean(R.bool.Audio444457_playlist_expandable);
    }

    /** Playlists need no shared set-up before they are compared; callers call this first. */
    static void prepare() {
    }

    public int size() {
        return (items != null) ? items.size() : 0;
    }

    public boolean isValidIndex(int index) {
        return (index >= 0) && (index < size());
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /** An index outside the list leaves no current track. */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && (index == currentIndex);
    }

    public AudioItem get(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return get(currentIndex);
    }

    public String getFileUrl(int index) {
        AudioItem item = get(index);
        return (item != null) ? item.fileUrl : "";
    }

    /** The same playlist, whatever its tracks' state and its current index. */
    public boolean isSame(Playlist other) {
        return (other != null) && ObjectUtils.equals(id, other.id);
    }

    /** Draws a new play order that starts with the current track. */
    public void shuffle() {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order, random);
        if (isValidIndex(currentIndex)) {
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
        shuffleOrder = order;
    }

    /**
     * Moves to the next track of the play order. At the end of a track ONE_TRACK plays it again;
     * past the last track only ALL_TRACKS starts over. Returns false when there is no next track.
     */
    public boolean next(AdvanceMode mode) {
        if (size() == 0) {
            return false;
        }
        if ((mode == AdvanceMode.AUTOMATIC) && (repeatMode == RepeatMode.ONE_TRACK) && isValidIndex(currentIndex)) {
            return true;
        }
        int position = orderPosition(currentIndex) + 1;
        if (position >= size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /** Moves to the previous track of the play order; before the first only ALL_TRACKS wraps. */
    public boolean previous() {
        if (size() == 0) {
            return false;
        }
        int position = orderPosition(currentIndex) - 1;
        if (position < 0) {
            if ((repeatMode != RepeatMode.ALL_TRACKS) && isValidIndex(currentIndex)) {
                return false;
            }
            position = (repeatMode == RepeatMode.ALL_TRACKS) ? size() - 1 : 0;
        }
        currentIndex = indexAt(position);
        return true;
    }

    private boolean isShuffling() {
        if (playlistMode != PlaylistMode.SHUFFLE) {
            return false;
        }
        if ((shuffleOrder == null) || (shuffleOrder.size() != size())) {
            shuffle();
        }
        return true;
    }

    private int orderPosition(int index) {
        if (!isValidIndex(index)) {
            return -1;
        }
        return isShuffling() ? shuffleOrder.indexOf(index) : index;
    }

    private int indexAt(int position) {
        return isShuffling() ? shuffleOrder.get(position) : position;
    }

    /**
     * Reads a saved playlist from the app's files and writes one; the file holds the playlist as
     * JSON. Audio444457_PlaylistManager moves state on and reads it from another thread.
     */
    public static class PlaylistLoader {
        public enum LoaderState {
            IDLE, LOADING, LOADED, SAVING, SAVED, ERROR, CANCELLED
        }

        volatile LoaderState state = LoaderState.IDLE;
        long lastModified;
        private JSONObject json;
        private final Playlist playlist;

        PlaylistLoader() {
            this(null);
        }

        /** A loader that writes the given playlist. */
        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        /** Reads the file; FileNotFoundException when there is none. A cancel stops the read. */
        void load(Context context, String name) throws IOException {
            state = LoaderState.LOADING;
            try (InputStream in = context.openFileInput(name)) {
                lastModified = context.getFileStreamPath(name).lastModified();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                while (((count = in.read(buffer)) != -1) && !isCancelled()) {
                    bytes.write(buffer, 0, count);
                }
                if (isCancelled()) {
                    return;
                }
                json = new JSONObject(new String(bytes.toByteArray(), UTF_8));
                state = LoaderState.LOADED;
            } catch (JSONException e) {
                state = LoaderState.ERROR;
                throw new IOException("Unreadable playlist " + name, e);
            } catch (IOException e) {
                state = LoaderState.ERROR;
                throw e;
            }
        }

        void write(DataOutputStream dos) throws IOException {
            try {
                JSONObject json = new JSONObject();
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                json.put("path", playlist.path);
                json.put("folder", playlist.folder);
                json.put("prefix", playlist.prefix);
                json.put("extra", playlist.extra);
                json.put("className", playlist.className);
                json.put("category", playlist.category);
                json.put("type", playlist.type.name());
                json.put("playlistMode", playlist.playlistMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("currentIndex", playlist.currentIndex);
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items) {
                    items.put(new JSONObject().put("fileUrl", item.fileUrl).put("title", item.title)
                            .put("description", item.description).put("artist", item.artist).put("album", item.album)
                            .put("year", item.year).put("type", item.type.name()));
                }
                json.put("items", items);
                json.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
                dos.write(json.toString().getBytes(UTF_8));
            } catch (JSONException e) {
                throw new IOException("Unwritable playlist", e);
            }
        }
    }

    /**
     * Builds a playlist from the four track arrays: files, titles, descriptions and types, one
     * entry per track in each.
     */
    public static class PlaylistExpander {
        public enum Source {
            RESOURCES
        }

        public enum ExpanderState {
            PENDING, RUNNING, DONE, CANCELLED
        }

        String id;
        String path;
        String name;
        String prefix;
        String folder;
        String extra;
        String ownerClassName;
        Source source = Source.RESOURCES;
        Kind kind = Kind.AUTOMATIC;
        PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        volatile ExpanderState state = ExpanderState.PENDING;
        private final List<AudioItem> items = new ArrayList<>();

        PlaylistExpander(Context context) {
            ownerClassName = context.getClass().getName();
        }

        PlaylistExpander(String id, String path) {
            this.id = id;
            this.path = path;
        }

        PlaylistExpander setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            items.clear();
            for (int i = 0; (i < files.length) && !isCancelled(); i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Type.parse(types[i])));
            }
            return this;
        }

        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            state = ExpanderState.RUNNING;
            setTracks(files, titles, descriptions, types);
            if (!isCancelled()) {
                state = ExpanderState.DONE;
            }
            return this;
        }

        void cancel() {
            state = ExpanderState.CANCELLED;
        }

        boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }

        /** The playlist's id is its path unless one was given; its assets folder is the path too. */
        Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = (id != null) ? id : path;
            playlist.path = path;
            playlist.folder = (folder != null) ? folder : path;
            playlist.name = name;
            playlist.prefix = prefix;
            playlist.extra = extra;
            playlist.className = ownerClassName;
            playlist.type = kind;
            playlist.playlistMode = playlistMode;
            playlist.repeatMode = repeatMode;
            playlist.items = new ArrayList<>(items);
            if (playlistMode == PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }
    }
}
