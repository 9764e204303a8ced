package com.zentenia.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import java.util.List;

/**
 * Shows the picture with the band between two marked rows made taller (stretch) or thinner
 * (squeeze); the rows above and below the band are kept as they are.
 */
public class StretchView extends View {
    private Bitmap bitmap;
    private Bitmap stretchBitmap;

    private Paint mBitmapPaint;

    public StretchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mBitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        // Nothing changed yet: the result is the picture itself
        stretchBitmap = bitmap;
        invalidate();
    }

    /**
     * points are the band's top and bottom as fractions of the picture's height. The band's
     * height is multiplied by scale to stretch it and divided by it to squeeze it, so 1 keeps it.
     * For example a band of 100 rows at scale 1.5 becomes 150 rows to stretch and 67 to squeeze.
     */
    public void setStretchFactor(List<Float> points, boolean onSqueeze, float scale) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int top = Math.round(points.get(0) * height);
        int bottom = Math.round(points.get(1) * height);
        int band = Math.round((bottom - top) * (onSqueeze ? 1 / scale : scale));

        Bitmap result = Bitmap.createBitmap(width, top + band + height - bottom, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(bitmap, new Rect(0, 0, width, top), new Rect(0, 0, width, top), null);
        canvas.drawBitmap(bitmap, new Rect(0, top, width, bottom), new Rect(0, top, width, top + band), mBitmapPaint);
        canvas.drawBitmap(bitmap, new Rect(0, bottom, width, height), new Rect(0, top + band, width, result.getHeight()), null);

        // The previous result is dropped unless it is the picture itself
        if (stretchBitmap != null && stretchBitmap != bitmap) {
            stretchBitmap.recycle();
        }
        stretchBitmap = result;
        invalidate();
    }

    public Bitmap getStretchBitmap() {
        return stretchBitmap;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (stretchBitmap == null || stretchBitmap.isRecycled()) {
            return;
        }
        // The result fits the view with its aspect kept and is centred
        float scale = Math.min(getWidth() / (float) stretchBitmap.getWidth(), getHeight() / (float) stretchBitmap.getHeight());
        canvas.save();
        canvas.translate((getWidth() - stretchBitmap.getWidth() * scale) / 2, (getHeight() - stretchBitmap.getHeight() * scale) / 2);
        canvas.scale(scale, scale);
        canvas.drawBitmap(stretchBitmap, 0, 0, mBitmapPaint);
        canvas.restore();
    }
}
