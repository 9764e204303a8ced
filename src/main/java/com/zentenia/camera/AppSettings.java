/*
 * Static getters and setters over the private "app_settings" preferences. Each call opens them by
 * name, and each setter commits synchronously. The output box comes from the stored resolution: 2
 * gives 3200 and any other value, including an unset one, gives 1600. The preview box is always
 * 800.
 */
package com.zentenia.camera;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The settings of the home screen's panel. Resolution 0 and 1 are normal, 2 is HD, which saves
 * the pictures larger. Sizes are the box a picture is fitted into, so they hold for portrait and
 * landscape alike.
 */
public class AppSettings {
    /**
     * Side of the square box used for any resolution other than 2.
     */
    private static final int SIZE_NORMAL = 1600;
    private static final int SIZE_HD = 3200;
    /**
     * Fixed preview box, independent of the resolution.
     */
    private static final int SIZE_PREVIEW = 800;

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("app_settings", Context.MODE_PRIVATE);
    }

    public static int getResolution(Context context) {
        // Defaults to 0 when never set, which gives the normal size.
        return prefs(context).getInt("resolution", 0);
    }

    public static void setResolution(Context context, int resolution) {
        prefs(context).edit().putInt("resolution", resolution).commit();
    }

    public static boolean isSaveOriginal(Context context) {
        return prefs(context).getBoolean("save_original", false);
    }

    public static void setSaveOriginal(Context context, boolean save) {
        prefs(context).edit().putBoolean("save_original", save).commit();
    }

    public static boolean isDoSquarePhoto(Context context) {
        return prefs(context).getBoolean("square_photo", false);
    }

    public static void setDoSquarePhoto(Context context, boolean square) {
        prefs(context).edit().putBoolean("square_photo", square).commit();
    }

    public static boolean isDoGenerateMovie(Context context) {
        return prefs(context).getBoolean("generate_movie", false);
    }

    public static void setDoGenerateMovie(Context context, boolean generate) {
        prefs(context).edit().putBoolean("generate_movie", generate).commit();
    }

    /**
     * At least 2 frames; the home screen's seek bar starts at 2.
     */
    public static int getFramesNumber(Context context) {
        // Stored values below 2 are raised on reading. An unset value reads as 5, and a stored 1
        // reads as 2.
        return Math.max(2, prefs(context).getInt("frames_number", 5));
    }

    public static void setFramesNumber(Context context, int frames) {
        // Also clamped on writing, so a 0 from a caller is stored as 2.
        prefs(context).edit().putInt("frames_number", Math.max(2, frames)).commit();
    }

    public static int getWidth(Context context) {
        // Width and height come from the same test and constants, so the box is always square.
        return getResolution(context) == 2 ? SIZE_HD : SIZE_NORMAL;
    }

    public static int getHeight(Context context) {
        return getResolution(context) == 2 ? SIZE_HD : SIZE_NORMAL;
    }

    public static int getPreviewWidth(Context context) {
        return SIZE_PREVIEW;
    }

    public static int getPreviewHeight(Context context) {
        return SIZE_PREVIEW;
    }
}
