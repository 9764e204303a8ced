/*
 * Holds a preset's name and filter list and writes them as one JSON object, joining each filter's
 * own JSON in array order.
 */
package com.zentenia.core;

import org.json.JSONObject;

/**
 * A named list of filters, run in their order: {"name":"..","filters":[..]}.
 */
public class Preset {
    private String name = "";
    private Filter[] filters = new Filter[0];

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Filter[] getFilters() {
        return filters;
    }

    public void setFilters(Filter[] filters) {
        this.filters = filters;
    }

    public String convertToJSON() {
        // quote escapes the name and adds its quotes; with no filters the result is
        // {"name":"x","filters":[]}.
        String json = "{\"name\":" + JSONObject.quote(name) + ",\"filters\":[";
        for (int i = 0; i < filters.length; i++) {
            if (i > 0) {
                json += ",";
            }
            json += filters[i].convertToJSON();
        }
        return json + "]}";
    }
}
