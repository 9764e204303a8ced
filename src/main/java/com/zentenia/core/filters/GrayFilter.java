package com.zentenia.core.filters;

import com.zentenia.core.Filter;

/**
 * Turns the picture grey. With use3channels the grey is kept in all three colour channels and the
 * alpha stays; without it the picture is a single grey channel, which has no room for alpha, so
 * the result is opaque.
 */
public class GrayFilter extends Filter {
    private static final long serialVersionUID = 1L;
    private boolean use3channels = false;

    public GrayFilter() {
        filterName = "gray";
    }

    public boolean isUse3channels() {
        return use3channels;
    }

    public void setUse3channels(boolean use3channels) {
        this.use3channels = use3channels;
    }

    @Override
    protected void onSetParams() {
        if (params.containsKey("use_3_channels")) {
            use3channels = Boolean.parseBoolean(params.get("use_3_channels"));
        }
    }

    @Override
    public String convertToJSON() {
        params.put("use_3_channels", "" + use3channels);
        return super.convertToJSON();
    }
}
