package com.zentenia.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;

import java.util.List;

public class StretchView extends View {
    private Bitmap bitmap;

    public StretchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public void setStretchFactor(List<Float> points, boolean onSqueeze, float scale) {
    }

    public Bitmap getStretchBitmap() {
        return bitmap;
    }
}
