package com.prisatec.missionimpossibleringtones;

/**
 * The cache state of one audio URI: where its file is stored, whether it is downloaded, and its
 * download or playback status.
 */
public class CacheItem {
    private static final CacheItem EMPTY = new CacheItem();

    String localPath = "";
    Status status = Status.NONE;
    boolean downloaded;
    int progress;

    /**
     * The shared item returned for URIs without an entry. Callers must not change it.
     */
    static CacheItem empty() {
        return EMPTY;
    }

    public enum Status {
        NONE,
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }
}
