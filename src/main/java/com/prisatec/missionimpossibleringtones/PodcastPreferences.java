/*
 * Reads the chosen player type from private preferences, defaulting to STREAM; valueOf throws when
 * the stored name matches no constant.
 */
package com.prisatec.missionimpossibleringtones;

import android.content.Context;

/** The player settings that the audio screens share. */
final class PodcastPreferences {
    private PodcastPreferences() {
    }

    static PlayerType getPlayerType(Context context) {
        String name = context.getSharedPreferences("PodcastPreferences", Context.MODE_PRIVATE)
                .getString("playerType", PlayerType.STREAM.name());
        return PlayerType.valueOf(name);
    }
}
