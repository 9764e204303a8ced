package com.zentenia.core.filters;

import com.zentenia.core.Filter;

public class FocusFilter extends Filter {
    private static final long serialVersionUID = 1L;

    public FocusFilter() {
        filterName = "focus";
    }

    @Override
    protected void onSetParams() {
    }
}
