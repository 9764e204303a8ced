package com.zentenia.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MarkImageView extends View {
    private int mode = 1;

    public MarkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setWarpBitmap(Bitmap bitmap) {
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getMode() {
        return mode;
    }

    public List<Float> getPercentPoints() {
        return new ArrayList<Float>();
    }

    public void disposeBitmaps() {
    }
}
