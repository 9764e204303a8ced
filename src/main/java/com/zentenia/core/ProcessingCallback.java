package com.zentenia.core;

import android.graphics.Bitmap;

/**
 * Progress of one ImageProcessing run. Every method is called on the main thread: onStart first,
 * then exactly one of onSuccess, onFail or onCancelled.
 */
public interface ProcessingCallback {
    void onStart();
    void onSuccess(String path);
    void onFail(Throwable error);
    void onCancelled();
    void onBitmapCreated(Bitmap bitmap);
    void onBitmapCreatedOpenCV();
}
