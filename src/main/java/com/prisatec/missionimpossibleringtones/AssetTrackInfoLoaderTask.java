package com.prisatec.missionimpossibleringtones;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/**
 * Track info of a bundled recording. A recording has no stream figures, so the result is always
 * TrackInfo.empty(); the descriptor is only closed.
 */
public class AssetTrackInfoLoaderTask extends TrackInfoLoader<AssetFileDescriptor> {

    public AssetTrackInfoLoaderTask(Listener listener) {
        super(listener);
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... descriptors) {
        for (AssetFileDescriptor descriptor : descriptors) {
            if (descriptor != null) {
                try {
                    descriptor.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return TrackInfo.empty();
    }
}
