package com.prisatec.missionimpossibleringtones;

import android.os.AsyncTask;

/**
 * Base of the tasks that load a track's info in the background and hand it to a listener.
 */
public abstract class TrackInfoLoader<P> extends AsyncTask<P, Void, TrackInfo> {

    public interface Listener {
        void onTrackInfoLoaded(TrackInfo trackInfo);
    }

    private final Listener listener;

    protected TrackInfoLoader(Listener listener) {
        this.listener = listener;
    }

    /** Not called for a cancelled task, so a cancelled load reaches no listener. */
    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        if (listener != null) {
            listener.onTrackInfoLoaded(trackInfo);
        }
    }
}
