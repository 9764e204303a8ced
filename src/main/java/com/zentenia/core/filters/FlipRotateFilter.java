package com.zentenia.core.filters;

import com.zentenia.core.Filter;

/**
 * Mirrors the picture (flipHorizontal swaps left and right, flipVertical top and bottom), then
 * turns it clockwise by angle degrees. A turn that is not a multiple of 90 grows the picture to
 * hold the turned one, with transparent corners.
 */
public class FlipRotateFilter extends Filter {
    private static final long serialVersionUID = 1L;
    private int angle = 0;
    private boolean flipHorizontal = false;
    private boolean flipVertical = false;

    public FlipRotateFilter() {
        filterName = "flip_rotate";
    }

    public int getAngle() {
        return angle;
    }

    public void setAngle(int angle) {
        this.angle = angle;
    }

    public boolean isFlipHorizontal() {
        return flipHorizontal;
    }

    public void setFlipHorizontal(boolean flipHorizontal) {
        this.flipHorizontal = flipHorizontal;
    }

    public boolean isFlipVertical() {
        return flipVertical;
    }

    public void setFlipVertical(boolean flipVertical) {
        this.flipVertical = flipVertical;
    }

    @Override
    protected void onSetParams() {
        if (params.containsKey("angle")) {
            angle = Integer.parseInt(params.get("angle"));
        }
        if (params.containsKey("flip_horizontal")) {
            flipHorizontal = Boolean.parseBoolean(params.get("flip_horizontal"));
        }
        if (params.containsKey("flip_vertical")) {
            flipVertical = Boolean.parseBoolean(params.get("flip_vertical"));
        }
    }

    @Override
    public String convertToJSON() {
        params.put("angle", "" + angle);
        params.put("flip_horizontal", "" + flipHorizontal);
        params.put("flip_vertical", "" + flipVertical);
        return super.convertToJSON();
    }
}
