package com.zentenia.gallery;

import android.content.Context;
import android.net.Uri;

import com.zentenia.core.Utils;

/**
 * Brings a picked picture into the given folder. A new image gets a new dated name; otherwise the
 * copy replaces the folder's "photo" file. PNG pictures keep their format and transparency.
 */
public class ImageLoader {
    private final String folder;

    public ImageLoader(String folder) {
        this.folder = folder;
    }

    public void load(Context context, Uri uri, ImageLoadTask.OnCompleteListener listener, boolean newImage) {
        String type = context.getContentResolver().getType(uri);
        boolean png = "image/png".equals(type) || uri.toString().toLowerCase().endsWith(".png");
        String name = newImage ? Utils.getDateFileName() : "photo";
        String path = folder + "/" + name + (png ? ".png" : ".jpg");
        new ImageLoadTask(context, uri, path, listener).execute();
    }
}
