/*
 * Reads and writes boolean flags in the private preferences file "settings"; setBoolean commits
 * synchronously, so a following getBoolean sees the new value.
 */
package com.zentenia.lib;

import android.content.Context;

/**
 * Named flags kept in the app's private preferences.
 */
public class SettingsHelper {
    private static final String PREFS = "settings";

    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        // A key never set returns defaultValue.
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(key, defaultValue);
    }

    public static void setBoolean(Context context, String key, boolean value) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(key, value).commit();
    }
}
