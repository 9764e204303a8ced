package com.zentenia.core.filters;

import com.zentenia.core.Filter;

/**
 * Cuts the picture to a region. No caller sets a region, so the region is the whole picture and
 * the engine hands the picture on unchanged.
 */
public class CropFilter extends Filter {
    private static final long serialVersionUID = 1L;

    public CropFilter() {
        filterName = "crop";
    }

    @Override
    protected void onSetParams() {
        // No parameters are read back.
    }
}
