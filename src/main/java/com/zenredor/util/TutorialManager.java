package com.zenredor.util;

import android.content.Context;

import com.zenredor.App;

/**
 * Keeps what the user has seen of the tutorial and first-time hints.
 */
public class TutorialManager {

    /**
     * Saves the session data, which holds the tutorial cards flag.
     */
    public static void save(Context context) {
        App.getInstance().saveDataAsync();
    }

    /**
     * Forgets the first-time hints (Data's preference keys), so the next user is shown them again.
     */
    public static void reset(Context context) {
        App.getInstance().getSharedPrefs().edit()
                .remove("SHARED_PREFS_KEY_IS_FIRST_TIME_RATING")
                .remove("SHARED_PREFS_KEY_IS_FIRST_TIME_ON_MEETINGS")
                .commit();
    }
}
