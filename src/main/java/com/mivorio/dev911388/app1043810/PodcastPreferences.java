/*
 * Reads the chosen player type from the app's private shared preferences, giving STREAM when
 * nothing is stored.
 */
package com.mivorio.dev911388.app1043810;

import android.content.Context;

/**
 * The player settings, kept in the app's shared preferences.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        String type = context.getSharedPreferences("com.mivorio.dev911388.app1043810.PodcastPreferences", Context.MODE_PRIVATE)
                .getString("PLAYER_TYPE", PlayerType.STREAM.name());
        // The stored string must be an exact PlayerType name, or valueOf throws.
        return PlayerType.valueOf(type);
    }
}
