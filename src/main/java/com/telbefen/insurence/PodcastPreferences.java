package com.telbefen.insurence;

import android.content.Context;
import android.preference.PreferenceManager;

// The app's podcast settings.
public class PodcastPreferences {

    /**
     * Falls back to STREAM when nothing is stored. A stored name that matches no PlayerType
     * constant makes valueOf throw IllegalArgumentException.
     */
    public static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context).getString("PLAYER_TYPE", PlayerType.STREAM.name());
        return PlayerType.valueOf(name);
    }
}
