package com.prisatec.missionimpossibleringtones;

/**
 * A Cancellable backed by a volatile flag, so a cancel on the main thread is seen by the worker.
 */
public class CancelFlag implements Cancellable {
    private volatile boolean cancelled;

    @Override
    public void cancel() {
        cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
