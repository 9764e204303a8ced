package com.zentenia.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;

public class WarpView extends View {
    private Bitmap bitmap;

    public WarpView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setWarpBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public void setMode(int mode) {
    }

    public void toggleGrid() {
    }

    public void restore() {
    }

    public void recalcAndDraw(Bitmap fullSize) {
        bitmap = fullSize;
    }

    public Bitmap getWarpBitmap() {
        return bitmap;
    }

    public void disposeBitmaps() {
    }
}
