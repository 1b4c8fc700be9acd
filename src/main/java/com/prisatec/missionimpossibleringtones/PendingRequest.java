package com.prisatec.missionimpossibleringtones;

/** A cache request that waits for AudioCacheService to connect; the screen drops it on disconnect. */
final class PendingRequest {
}
