package com.zentenia.lib;

import android.util.Log;

/**
 * Reports a caught error with the place it was caught at.
 */
public class ExceptionHandler {
    public ExceptionHandler(Throwable error, String place) {
        Log.e("ExceptionHandler", place, error);
    }
}
