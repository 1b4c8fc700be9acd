package com.prisatec.missionimpossibleringtones;

/**
 * Track info of a recording given by path or URL. A recording has no stream figures, so the
 * result is always TrackInfo.empty().
 */
public class FileTrackInfoLoaderTask extends TrackInfoLoader<String> {

    public FileTrackInfoLoaderTask(Listener listener) {
        super(listener);
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        return TrackInfo.empty();
    }
}
