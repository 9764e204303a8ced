package com.zentenia.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Shows a picture fitted to the view over a mesh. A finger drag pulls the mesh toward the finger,
 * pushes it away, moves it along or erases it back to the original around the touch; the same
 * mesh then warps the full-size picture on save.
 */
public class WarpView extends View {

    // Cells of the mesh across and down
    private static final int MESH_WIDTH = 24;
    private static final int MESH_HEIGHT = 24;
    private static final int VERTS = (MESH_WIDTH + 1) * (MESH_HEIGHT + 1);

    // Share of the way to the finger a vertex under it goes on each move, for pull and push
    private static final float STRENGTH = 0.1f;

    // Modes: 0 = pull, 1 = push, 2 = move, 3 = eraser
    private int mode = 0;
    private boolean showGrid = false;

    private Bitmap bitmap;
    private Bitmap warpBitmap;

    // Vertex positions in the preview bitmap's pixels: as built, and as warped
    private final float[] orig = new float[VERTS * 2];
    private final float[] verts = new float[VERTS * 2];

    private float lastX;
    private float lastY;

    private Paint mBitmapPaint;
    private Paint mGridPaint;

    public WarpView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mBitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

        mGridPaint = new Paint();
        mGridPaint.setColor(Color.WHITE);
        // Width 0 is a one-pixel line at any scale.
        mGridPaint.setStrokeWidth(0);
    }

    public void setWarpBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        int index = 0;
        for (int row = 0; row <= MESH_HEIGHT; row++) {
            for (int col = 0; col <= MESH_WIDTH; col++) {
                orig[index * 2] = col * bitmap.getWidth() / (float) MESH_WIDTH;
                orig[index * 2 + 1] = row * bitmap.getHeight() / (float) MESH_HEIGHT;
                index++;
            }
        }
        restore();
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void toggleGrid() {
        showGrid = !showGrid;
        invalidate();
    }

    public void restore() {
        System.arraycopy(orig, 0, verts, 0, verts.length);
        invalidate();
    }

    /**
     * Draws fullSize through the mesh scaled to its size; getWarpBitmap returns the result. Runs
     * off the UI thread while saving.
     */
    public void recalcAndDraw(Bitmap fullSize) {
        float scaleX = fullSize.getWidth() / (float) bitmap.getWidth();
        float scaleY = fullSize.getHeight() / (float) bitmap.getHeight();
        float[] fullVerts = new float[verts.length];
        for (int i = 0; i < verts.length; i += 2) {
            fullVerts[i] = verts[i] * scaleX;
            fullVerts[i + 1] = verts[i + 1] * scaleY;
        }
        warpBitmap = Bitmap.createBitmap(fullSize.getWidth(), fullSize.getHeight(), Bitmap.Config.ARGB_8888);
        new Canvas(warpBitmap).drawBitmapMesh(fullSize, MESH_WIDTH, MESH_HEIGHT, fullVerts, 0, null, 0, mBitmapPaint);
    }

    public Bitmap getWarpBitmap() {
        return warpBitmap;
    }

    /**
     * Frees the saved result and lets go of the preview, which the fragment recycles itself.
     */
    public void disposeBitmaps() {
        bitmap = null;
        if (warpBitmap != null) {
            warpBitmap.recycle();
            warpBitmap = null;
        }
    }

    // The picture fits the view with its aspect kept and is centred.
    private float fitScale(Bitmap bmp) {
        return Math.min(getWidth() / (float) bmp.getWidth(), getHeight() / (float) bmp.getHeight());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Bitmap bmp = bitmap;
        if (bmp == null || bmp.isRecycled()) {
            return;
        }
        float scale = fitScale(bmp);
        canvas.save();
        canvas.translate((getWidth() - bmp.getWidth() * scale) / 2, (getHeight() - bmp.getHeight() * scale) / 2);
        canvas.scale(scale, scale);
        canvas.drawBitmapMesh(bmp, MESH_WIDTH, MESH_HEIGHT, verts, 0, null, 0, mBitmapPaint);
        if (showGrid) {
            for (int row = 0; row <= MESH_HEIGHT; row++) {
                for (int col = 0; col <= MESH_WIDTH; col++) {
                    int i = (row * (MESH_WIDTH + 1) + col) * 2;
                    if (col < MESH_WIDTH) {
                        canvas.drawLine(verts[i], verts[i + 1], verts[i + 2], verts[i + 3], mGridPaint);
                    }
                    if (row < MESH_HEIGHT) {
                        int below = i + (MESH_WIDTH + 1) * 2;
                        canvas.drawLine(verts[i], verts[i + 1], verts[below], verts[below + 1], mGridPaint);
                    }
                }
            }
        }
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Bitmap bmp = bitmap;
        if (bmp == null) {
            return false;
        }
        // Touch point in the preview bitmap's pixels
        float scale = fitScale(bmp);
        float x = (event.getX() - (getWidth() - bmp.getWidth() * scale) / 2) / scale;
        float y = (event.getY() - (getHeight() - bmp.getHeight() * scale) / 2) / scale;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastX = x;
                lastY = y;
                break;
            case MotionEvent.ACTION_MOVE:
                // The finger reaches a quarter of the picture's shorter side.
                warp(x, y, Math.min(bmp.getWidth(), bmp.getHeight()) / 4f);
                lastX = x;
                lastY = y;
                invalidate();
                break;
        }
        return true;
    }

    /**
     * Moves the inner vertices within radius of the finger, the nearer the more. The border
     * stays in place, so the picture keeps filling its frame.
     */
    private void warp(float x, float y, float radius) {
        // move takes what lay under the finger before this step, so that it follows the finger
        float centerX = mode == 2 ? lastX : x;
        float centerY = mode == 2 ? lastY : y;
        for (int row = 1; row < MESH_HEIGHT; row++) {
            for (int col = 1; col < MESH_WIDTH; col++) {
                int i = (row * (MESH_WIDTH + 1) + col) * 2;
                float dx = x - verts[i];
                float dy = y - verts[i + 1];
                float distance = (float) Math.hypot(centerX - verts[i], centerY - verts[i + 1]);
                if (distance >= radius) {
                    continue;
                }
                float weight = 1 - distance / radius;
                switch (mode) {
                    case 0:
                        // pull: toward the finger
                        verts[i] += dx * weight * STRENGTH;
                        verts[i + 1] += dy * weight * STRENGTH;
                        break;
                    case 1:
                        // push: away from the finger
                        verts[i] -= dx * weight * STRENGTH;
                        verts[i + 1] -= dy * weight * STRENGTH;
                        break;
                    case 2:
                        // move: along with the finger
                        verts[i] += (x - lastX) * weight;
                        verts[i + 1] += (y - lastY) * weight;
                        break;
                    case 3:
                        // eraser: back toward where the vertex was built
                        verts[i] += (orig[i] - verts[i]) * weight;
                        verts[i + 1] += (orig[i + 1] - verts[i + 1]) * weight;
                        break;
                }
            }
        }
    }
}
