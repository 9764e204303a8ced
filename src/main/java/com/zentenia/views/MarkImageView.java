package com.zentenia.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the picture fitted to the view with two horizontal lines across it that bound the band to
 * squeeze or stretch; a finger drags the nearer line. Arrows on the lines point into the band for
 * squeeze and out of it for stretch.
 */
public class MarkImageView extends View {
    // 1 = squeeze, 0 = stretch
    private int mode = 1;

    private Bitmap bitmap;

    // The lines as fractions of the picture's height
    private float[] lines = {1 / 3f, 2 / 3f};
    // The line the finger holds: 0 or 1
    private int dragged;

    private Paint mBitmapPaint;
    private Paint mLinePaint;
    private Paint mBandPaint;

    public MarkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mBitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

        mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mLinePaint.setColor(Color.WHITE);
        mLinePaint.setStrokeWidth(3);

        mBandPaint = new Paint();
        mBandPaint.setColor(0x40FFFFFF);
    }

    public void setWarpBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        invalidate();
    }

    public void setMode(int mode) {
        this.mode = mode;
        invalidate();
    }

    public int getMode() {
        return mode;
    }

    /**
     * The band's top and bottom as fractions of the picture's height, top first.
     */
    public List<Float> getPercentPoints() {
        List<Float> points = new ArrayList<Float>();
        points.add(Math.min(lines[0], lines[1]));
        points.add(Math.max(lines[0], lines[1]));
        return points;
    }

    /**
     * Lets go of the picture; the fragment owns it and hands it on to the stretch preview.
     */
    public void disposeBitmaps() {
        bitmap = null;
        invalidate();
    }

    private float fitScale() {
        return Math.min(getWidth() / (float) bitmap.getWidth(), getHeight() / (float) bitmap.getHeight());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }
        float scale = fitScale();
        float width = bitmap.getWidth() * scale;
        float height = bitmap.getHeight() * scale;
        float left = (getWidth() - width) / 2;
        float top = (getHeight() - height) / 2;

        canvas.save();
        canvas.translate(left, top);
        canvas.scale(scale, scale);
        canvas.drawBitmap(bitmap, 0, 0, mBitmapPaint);
        canvas.restore();

        float y0 = top + Math.min(lines[0], lines[1]) * height;
        float y1 = top + Math.max(lines[0], lines[1]) * height;
        canvas.drawRect(left, y0, left + width, y1, mBandPaint);
        canvas.drawLine(left, y0, left + width, y0, mLinePaint);
        canvas.drawLine(left, y1, left + width, y1, mLinePaint);

        // Squeeze: arrows into the band, stretch: out of it
        float arrow = mode == 1 ? 20 : -20;
        float cx = getWidth() / 2f;
        Path path = new Path();
        path.moveTo(cx - 20, y0);
        path.lineTo(cx + 20, y0);
        path.lineTo(cx, y0 + arrow);
        path.close();
        path.moveTo(cx - 20, y1);
        path.lineTo(cx + 20, y1);
        path.lineTo(cx, y1 - arrow);
        path.close();
        canvas.drawPath(path, mLinePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null) {
            return false;
        }
        float height = bitmap.getHeight() * fitScale();
        // Touch point as a fraction of the picture's height, kept on the picture
        float y = (event.getY() - (getHeight() - height) / 2) / height;
        y = Math.max(0, Math.min(1, y));

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                dragged = Math.abs(y - lines[0]) <= Math.abs(y - lines[1]) ? 0 : 1;
                break;
            case MotionEvent.ACTION_MOVE:
                lines[dragged] = y;
                invalidate();
                break;
        }
        return true;
    }
}
