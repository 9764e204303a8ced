package com.zentenia.core.filters;

import com.zentenia.core.Filter;

public class FlipRotateFilter extends Filter {
    private static final long serialVersionUID = 1L;
    private int angle = 0;
    private boolean flipHorizontal = false;
    private boolean flipVertical = false;

    public FlipRotateFilter() {
        filterName = "flip_rotate";
    }

    public void setAngle(int angle) {
        this.angle = angle;
    }

    public void setFlipHorizontal(boolean flipHorizontal) {
        this.flipHorizontal = flipHorizontal;
    }

    public void setFlipVertical(boolean flipVertical) {
        this.flipVertical = flipVertical;
    }

    @Override
    protected void onSetParams() {
    }
}
