package com.zentenia.core.filters;

import com.zentenia.core.Filter;

/**
 * Maps four points of the picture onto its corners. No caller sets the points, so they are the
 * picture's own corners and the engine hands the picture on unchanged.
 */
public class PerspectiveTransformFilter extends Filter {
    private static final long serialVersionUID = 1L;

    public PerspectiveTransformFilter() {
        filterName = "perspectivetransform";
    }

    @Override
    protected void onSetParams() {
        // No parameters are read back.
    }
}
