// Stand-in for the Aviary SDK (not served by any registry): bitmap helpers, only copy() is used.
package com.aviary.android.feather.library.utils;

import android.graphics.Bitmap;

public final class BitmapUtils {
    private BitmapUtils() {
    }

    /** Returns a mutable copy of src in the given config, or null for a null src. */
    public static Bitmap copy(Bitmap src, Bitmap.Config config) {
        if (src == null) {
            return null;
        }
        return src.copy(config, true);
    }
}
