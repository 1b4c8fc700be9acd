package com.prisatec.missionimpossibleringtones;

/**
 * The figures a SHOUTcast server reports for a stream, and the song it is playing.
 */
public class TrackInfo {

    /** Shared "no info" instance; the screen compares against it by identity. */
    private static final TrackInfo EMPTY = new TrackInfo();

    public int streamStatus;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    String currentSong = "";

    /** The song title, or "" when the server reports none. */
    public String getCurrentSong() {
        return currentSong;
    }

    public static TrackInfo empty() {
        return EMPTY;
    }
}
