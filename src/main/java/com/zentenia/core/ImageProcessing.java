package com.zentenia.core;

import android.content.Context;

import java.util.List;

public class ImageProcessing {

    public ImageProcessing(Context context, String presetsJson, int width, int height, ProcessingCallback callback) {
    }

    public void setCancellable(boolean cancellable) {
    }

    public void cancel() {
    }

    public void processPictureAsync(List<String> sources, String outPath) {
    }

    public static double[] defineHole(String pngPath) {
        return new double[]{0, 0, 1, 1};
    }

    public static void combinePhotos(String basePath, String secondPath, String outPath, int algorithm, int opacity) {
    }
}
