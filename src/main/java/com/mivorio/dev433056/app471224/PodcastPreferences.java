/*
 * Reads playback settings from the default shared preferences.
 */
package com.mivorio.dev433056.app471224;

import android.content.Context;
import android.preference.PreferenceManager;

final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /**
     * The player type stored by enum name under player_type, STREAM when none is stored.
     */
    static PlayerType getPlayerType(Context context) {
        // valueOf throws IllegalArgumentException if the stored string is not a PlayerType name.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("player_type", PlayerType.STREAM.name()));
    }
}
