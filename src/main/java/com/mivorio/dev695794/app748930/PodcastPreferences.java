/*
 * Reads the player mode from the app's default shared preferences, where it is stored as an enum
 * constant name.
 */
package com.mivorio.dev695794.app748930;

import android.content.Context;
import android.preference.PreferenceManager;

/** The app's player preferences. */
public class PodcastPreferences {

    static final String PLAYER_MODE = "player_mode";

    public static PlayerMode getPlayerMode(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PLAYER_MODE, PlayerMode.STREAM.name());
        // valueOf throws IllegalArgumentException for a stored name that matches no constant, so
        // such a value also yields STREAM.
        try {
            return PlayerMode.valueOf(name);
        } catch (IllegalArgumentException e) {
            return PlayerMode.STREAM;
        }
    }
}
