/*
 * Keeps one Typeface per asset path in a static map, so each font file is read once per process.
 */
package com.zentenia.util;

import android.content.res.AssetManager;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

/**
 * Loads each asset font once and hands out the same Typeface afterwards.
 */
public class TypefaceManager {
    private static final Map<String, Typeface> cache = new HashMap<String, Typeface>();

    /**
     * Synchronized so that two threads cannot both miss the cache and load the same path twice.
     */
    public static synchronized Typeface createFromAsset(AssetManager assets, String path) {
        Typeface typeface = cache.get(path);
        if (typeface == null) {
            typeface = Typeface.createFromAsset(assets, path);
            cache.put(path, typeface);
        }
        return typeface;
    }
}
