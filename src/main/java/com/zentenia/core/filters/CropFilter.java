package com.zentenia.core.filters;

import com.zentenia.core.Filter;

public class CropFilter extends Filter {
    private static final long serialVersionUID = 1L;

    public CropFilter() {
        filterName = "crop";
    }

    @Override
    protected void onSetParams() {
    }
}
