package com.zentenia.core.filters;

import com.zentenia.core.Filter;

public class BlurFilter extends Filter {
    private static final long serialVersionUID = 1L;
    private int blurSize = 25;

    public BlurFilter() {
        filterName = "blur";
    }

    public void setBlurSize(int blurSize) {
        this.blurSize = blurSize;
    }

    @Override
    protected void onSetParams() {
    }
}
