package com.zentenia.core.filters;

import com.zentenia.core.Filter;

/**
 * Blurs the colours of the picture; blurSize is the blur radius in pixels and 0 leaves the
 * picture as it is. The alpha of every pixel stays.
 */
public class BlurFilter extends Filter {
    private static final long serialVersionUID = 1L;
    private int blurSize = 25;

    public BlurFilter() {
        filterName = "blur";
    }

    public int getBlurSize() {
        return blurSize;
    }

    public void setBlurSize(int blurSize) {
        this.blurSize = blurSize;
    }

    @Override
    protected void onSetParams() {
        if (params.containsKey("blur_size")) {
            blurSize = Integer.parseInt(params.get("blur_size"));
        }
    }

    @Override
    public String convertToJSON() {
        params.put("blur_size", "" + blurSize);
        return super.convertToJSON();
    }
}
