/*
 * Keeps three preset lists and turns them into and out of one JSON object with the keys
 * camera_presets, processing_presets and post_processing_presets. getPresets reads the asset file
 * and hands its text to fromJSON. For each filter entry, listFromJSON builds the filter through
 * createFilter from its type, copies the name/value pairs into the filter's params map, then calls
 * onSetParams so the filter's fields take those values. convertToJSON goes the other way by
 * joining each preset's own JSON. A read or parse failure in getPresets gives three empty lists.
 */
package com.zentenia.core;

import android.content.Context;

import com.zentenia.core.filters.BackgroundStickerFilter;
import com.zentenia.core.filters.BlendFilter;
import com.zentenia.core.filters.BlurFilter;
import com.zentenia.core.filters.CropFilter;
import com.zentenia.core.filters.FlipRotateFilter;
import com.zentenia.core.filters.FocusFilter;
import com.zentenia.core.filters.GrayFilter;
import com.zentenia.core.filters.PerspectiveTransformFilter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * The three preset lists: camera presets (applied to every photo), processing presets (the ones
 * ImageProcessing runs) and post-processing presets. The app's own lists are shipped in
 * assets/presets.json in the form convertToJSON writes.
 */
public class Presets {
    /**
     * Opened through the context's asset manager, not the file system.
     */
    private static final String PRESETS_FILE = "presets.json";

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

    /**
     * A null list is written as an empty one.
     */
    public String convertToJSON() {
        // The keys match what fromJSON reads, so a written object reads back with the same three
        // lists.
        return "{\"camera_presets\":" + listToJSON(cameraPresets)
                + ",\"processing_presets\":" + listToJSON(processingPresets)
                + ",\"post_processing_presets\":" + listToJSON(postProcessingPresets) + "}";
    }

    private static String listToJSON(Preset[] presets) {
        String json = "[";
        // A null list skips the loop and comes out as "[]".
        if (presets != null) {
            for (int i = 0; i < presets.length; i++) {
                // A comma goes before every element but the first, so there is no trailing comma.
                if (i > 0) {
                    json += ",";
                }
                json += presets[i].convertToJSON();
            }
        }
        return json + "]";
    }

    /**
     * Reads back what convertToJSON wrote. A missing list reads as an empty one; an unknown filter
     * type throws.
     */
    static Presets fromJSON(String json) throws JSONException {
        // Malformed text throws JSONException here, which getPresets catches.
        JSONObject root = new JSONObject(json);
        // optJSONArray gives null for a missing key or a non-array value, and listFromJSON turns
        // that null into an empty array.
        return new Presets(listFromJSON(root.optJSONArray("camera_presets")),
                listFromJSON(root.optJSONArray("processing_presets")),
                listFromJSON(root.optJSONArray("post_processing_presets")));
    }

    private static Preset[] listFromJSON(JSONArray array) throws JSONException {
        if (array == null) {
            return new Preset[0];
        }
        Preset[] presets = new Preset[array.length()];
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            // Unlike the preset name, "filters", "type" and "params" are required: a missing one
            // makes getJSONArray or getString throw.
            JSONArray filterArray = item.getJSONArray("filters");
            Filter[] filters = new Filter[filterArray.length()];
            for (int j = 0; j < filterArray.length(); j++) {
                JSONObject filterItem = filterArray.getJSONObject(j);
                Filter filter = createFilter(filterItem.getString("type"));
                JSONArray params = filterItem.getJSONArray("params");
                for (int k = 0; k < params.length(); k++) {
                    JSONObject param = params.getJSONObject(k);
                    // Values are stored as strings and parsed later by the filter, for example
                    // blur_size "10" becoming the int 10 in BlurFilter.
                    filter.params.put(param.getString("name"), param.getString("value"));
                }
                // Must run after every param is in the map, since it reads its fields from it; a
                // key absent from the map keeps the field's default, e.g. BlurFilter stays at 25.
                filter.onSetParams();
                filters[j] = filter;
            }
            presets[i] = new Preset();
            // A preset without a name gets "", so getProcessingIndex can still compare it.
            presets[i].setName(item.optString("name", ""));
            presets[i].setFilters(filters);
        }
        return presets;
    }

    /**
     * The one place where a type name becomes a filter.
     */
    private static Filter createFilter(String type) throws JSONException {
        // Exact, case-sensitive matches on the same strings the filter constructors put in
        // filterName, e.g. "blend" for BlendFilter.
        if (type.equals("gray")) return new GrayFilter();
        if (type.equals("blur")) return new BlurFilter();
        if (type.equals("blend")) return new BlendFilter();
        if (type.equals("flip_rotate")) return new FlipRotateFilter();
        if (type.equals("crop")) return new CropFilter();
        if (type.equals("focus")) return new FocusFilter();
        if (type.equals("perspectivetransform")) return new PerspectiveTransformFilter();
        if (type.equals("background_sticker")) return new BackgroundStickerFilter();
        // Throwing makes fromJSON fail as a whole, so in getPresets a single unknown type empties
        // all three lists.
        throw new JSONException("unknown filter type: " + type);
    }

    /**
     * The app's presets from assets/presets.json; a file that can't be read gives empty lists.
     */
    public static Presets getPresets(Context context) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Utils.copy closes the asset stream when done.
            Utils.copy(context.getAssets().open(PRESETS_FILE), out);
            return fromJSON(out.toString("UTF-8"));
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Reached only after an exception; callers get empty arrays, never null.
        return new Presets(new Preset[0], new Preset[0], new Preset[0]);
    }

    /**
     * The index of the processing preset with that name, or -1.
     */
    public static int getProcessingIndex(Context context, String name) {
        // Reads and parses the asset again on every call. With repeated names the first match
        // wins; a null name matches nothing and gives -1.
        Preset[] presets = getPresets(context).getProcessingPresets();
        for (int i = 0; i < presets.length; i++) {
            if (presets[i].getName().equals(name)) {
                return i;
            }
        }
        return -1;
    }
}
