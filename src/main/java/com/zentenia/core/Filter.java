package com.zentenia.core;

import org.json.JSONObject;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * One step of a preset. It travels as JSON, {"type":"<filterName>","params":[{"name":..,
 * "value":".."},..]}; Presets reads the JSON back, fills params and calls onSetParams, which turns
 * the named values into the filter's fields.
 */
public abstract class Filter implements Serializable {
    private static final long serialVersionUID = 1L;
    protected String filterName = "";
    protected Map<String, String> params = new HashMap<String, String>();

    protected abstract void onSetParams();

    public boolean hasNativeProcessing() {
        return false;
    }

    /**
     * Writes the type and every entry of params; a filter with fields puts them into params
     * before calling this.
     */
    public String convertToJSON() {
        String json = "{\"type\":" + JSONObject.quote(filterName) + ",\"params\":[";
        Iterator<Map.Entry<String, String>> it = params.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, String> pair = it.next();
            json += "{\"name\":" + JSONObject.quote(pair.getKey()) + ",\"value\":" + JSONObject.quote(pair.getValue()) + "}";
            if (it.hasNext()) {
                json += ",";
            }
        }
        return json + "]}";
    }
}
