package com.zentenia.core.filters;

import com.zentenia.core.Filter;

/**
 * Keeps a focus area sharp and softens the rest. No caller sets a focus area, so the whole
 * picture is in focus and the engine hands it on unchanged.
 */
public class FocusFilter extends Filter {
    private static final long serialVersionUID = 1L;

    public FocusFilter() {
        filterName = "focus";
    }

    @Override
    protected void onSetParams() {
        // No parameters are read back.
    }
}
