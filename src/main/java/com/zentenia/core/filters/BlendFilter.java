package com.zentenia.core.filters;

import com.zentenia.core.Filter;

public class BlendFilter extends Filter {
    private static final long serialVersionUID = 1L;

    public enum Algorithm { overlay }

    private Algorithm algorithm = Algorithm.overlay;
    private String blendSrc = "";

    public BlendFilter() {
        filterName = "blend";
    }

    public void setAlgorithm(Algorithm algorithm) {
        this.algorithm = algorithm;
    }

    public void setBlendSrc(String blendSrc) {
        this.blendSrc = blendSrc;
    }

    @Override
    protected void onSetParams() {
    }
}
