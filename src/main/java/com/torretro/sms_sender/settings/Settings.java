package com.torretro.sms_sender.settings;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings, kept in its shared preferences so that they last across restarts.
 */
public class Settings {

    private static final String PREFERENCES_NAME = "settings";

    private final SharedPreferences preferences;

    public Settings(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * An empty string when the key was never set.
     */
    public String getString(String key) {
        return preferences.getString(key, "");
    }

    public void setString(String key, String value) {
        // apply writes to disk in the background. Reads see the value at once because every
        // Settings in the process shares one preferences object.
        preferences.edit().putString(key, value).apply();
    }

    /**
     * False when the key was never set.
     */
    public boolean getBoolean(String key) {
        return preferences.getBoolean(key, false);
    }

    public void setBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }
}
