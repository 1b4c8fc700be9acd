package com.prisatec.missionimpossibleringtones;

/**
 * A cancel signal shared between the thread that requests a cancel and the worker that checks it.
 */
public interface Cancellable {
    void cancel();

    boolean isCancelled();
}
