/*
 * Reads the player type from the app's private preferences file PREFS_NAME, under the key
 * PLAYER_TYPE.
 */
package com.briritra.sanfara;

import android.content.Context;
import android.content.SharedPreferences;

/** The app's playback settings, kept in shared preferences. */
public class PodcastPreferences {

    private static final String PREFS_NAME = "com.briritra.sanfara.PodcastPreferences";
    private static final String PREF_PLAYER_TYPE = "PLAYER_TYPE";

    /** The stored player type; STREAM when none is stored. */
    public static PlayerType getPlayerType(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // valueOf needs an exact constant name, so a stored string that names no PlayerType throws
        // IllegalArgumentException.
        return PlayerType.valueOf(prefs.getString(PREF_PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
