package com.zentenia.core;

import android.content.Context;

public class Presets {
    private Preset[] cameraPresets;
    private Preset[] processingPresets;
    private Preset[] postProcessingPresets;

    public Presets(Preset[] cameraPresets, Preset[] processingPresets, Preset[] postProcessingPresets) {
        this.cameraPresets = cameraPresets;
        this.processingPresets = processingPresets;
        this.postProcessingPresets = postProcessingPresets;
    }

    public Preset[] getCameraPresets() {
        return cameraPresets;
    }

    public Preset[] getProcessingPresets() {
        return processingPresets;
    }

    public String convertToJSON() {
        return "{}";
    }

    public static Presets getPresets(Context context) {
        return new Presets(new Preset[0], new Preset[0], new Preset[0]);
    }

    public static int getProcessingIndex(Context context, String name) {
        return -1;
    }
}
