package com.zentenia.core.filters;

import com.zentenia.core.Filter;

public class PerspectiveTransformFilter extends Filter {
    private static final long serialVersionUID = 1L;

    public PerspectiveTransformFilter() {
        filterName = "perspectivetransform";
    }

    @Override
    protected void onSetParams() {
    }
}
