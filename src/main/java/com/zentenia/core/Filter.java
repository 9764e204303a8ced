package com.zentenia.core;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public abstract class Filter implements Serializable {
    private static final long serialVersionUID = 1L;
    protected String filterName = "";
    protected Map<String, String> params = new HashMap<String, String>();

    protected abstract void onSetParams();

    public boolean hasNativeProcessing() {
        return false;
    }

    public String convertToJSON() {
        return "{\"type\":\"" + filterName + "\",\"params\":[]}";
    }
}
