package com.prisatec.missionimpossibleringtones;

/**
 * Updates the progress and status of a cache entry by its URI.
 */
public interface CacheStatusCallback {
    void setItemProgress(String fromUri, int progress);

    void setItemStatus(String fromUri, CacheItem.Status status);
}
