package com.prisatec.missionimpossibleringtones;

/**
 * Told by AudioCacheMap when the status of an entry changes.
 */
public interface Listener {
    void onStatusChanged(String fromUri, CacheItem.Status status);
}
