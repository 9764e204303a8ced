package com.zentenia.core.filters;

import com.zentenia.core.Filter;

public class GrayFilter extends Filter {
    private static final long serialVersionUID = 1L;
    private boolean use3channels = false;

    public GrayFilter() {
        filterName = "gray";
    }

    public void setUse3channels(boolean use3channels) {
        this.use3channels = use3channels;
    }

    @Override
    protected void onSetParams() {
    }
}
