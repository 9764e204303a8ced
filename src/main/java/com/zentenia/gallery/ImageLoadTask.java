/*
 * Copies the content behind a Uri into a file on a background thread and reports the result to an
 * optional listener on the main thread. onPreExecute calls onStartLoad, doInBackground copies, and
 * onPostExecute calls onBitmapReady with the path or onBitmapLoadError. A failed copy removes the
 * partial file and keeps the error in a field for onPostExecute.
 */
package com.zentenia.gallery;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.zentenia.core.Utils;
import com.zentenia.lib.ExceptionHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies the picture behind a Uri into a file off the main thread and reports the file's path.
 */
public class ImageLoadTask extends AsyncTask<Void, Void, String> {

    public interface OnCompleteListener {
        void onStartLoad();
        void onBitmapReady(String path);
        void onBitmapLoadError(String message, boolean showCameraAfter, String stdPath);
    }

    private final Context context;
    private final Uri uri;
    private final String outputPath;
    private final OnCompleteListener listener;
    private Throwable error;

    public ImageLoadTask(Context context, Uri uri, String outputPath, OnCompleteListener listener) {
        // The application context is held, so the task keeps no activity alive while it runs.
        this.context = context.getApplicationContext();
        this.uri = uri;
        this.outputPath = outputPath;
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        if (listener != null) listener.onStartLoad();
    }

    @Override
    protected String doInBackground(Void... params) {
        try {
            InputStream in = context.getContentResolver().openInputStream(uri);
            // openInputStream can return null; throwing here sends that case down the error path.
            if (in == null) {
                throw new java.io.FileNotFoundException(uri.toString());
            }
            OutputStream out = new FileOutputStream(outputPath);
            try {
                // Utils.copy closes the input; the finally closes the output even when copying
                // fails.
                Utils.copy(in, out);
            } finally {
                out.close();
            }
            return outputPath;
        } catch (Throwable e) {
            error = e;
            // Removes a partly written file; the null return is what onPostExecute reads as
            // failure.
            new File(outputPath).delete();
            return null;
        }
    }

    @Override
    protected void onPostExecute(String path) {
        if (listener == null) return;
        if (path != null) {
            listener.onBitmapReady(path);
        } else {
            new ExceptionHandler(error, "ImageLoadTask");
            // false means no camera is shown afterwards; the Uri text is passed as stdPath.
            listener.onBitmapLoadError(String.valueOf(error), false, uri.toString());
        }
    }
}
