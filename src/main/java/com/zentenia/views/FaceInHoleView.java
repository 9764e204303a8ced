package com.zentenia.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.zentenia.core.Utils;

/**
 * Shows the photo over a background picture: the background fitted to the view, the photo placed
 * in the background's hole. One finger moves the photo, two fingers scale and turn it.
 * BackgroundService reads both pictures' places at OK and composes the same picture at full size.
 */
public class FaceInHoleView extends View {

    /**
     * A picture on the view: the size of its file (source), the bitmap decoded from it, and where
     * it lies on screen: centre, scale of the source pixels and angle in degrees (clockwise).
     */
    public static class Img {
        private Bitmap bitmap;
        private double srcWidth;
        private double srcHeight;
        private double centerX;
        private double centerY;
        private double scaleX = 1;
        private double scaleY = 1;
        private double angle;

        // Half the width and height of the screen bounds of the turned picture
        private double extentX() {
            double rad = Math.toRadians(angle);
            return Math.abs(getScaledWidth() / 2 * Math.cos(rad)) + Math.abs(getScaledHeight() / 2 * Math.sin(rad));
        }

        private double extentY() {
            double rad = Math.toRadians(angle);
            return Math.abs(getScaledWidth() / 2 * Math.sin(rad)) + Math.abs(getScaledHeight() / 2 * Math.cos(rad));
        }

        public double getMinX() { return centerX - extentX(); }
        public double getMinY() { return centerY - extentY(); }
        public double getMaxX() { return centerX + extentX(); }
        public double getMaxY() { return centerY + extentY(); }
        public double getCenterX() { return centerX; }
        public double getCenterY() { return centerY; }
        // The decoded bitmap, which may be smaller than the source
        public double getWidth() { return bitmap != null ? bitmap.getWidth() : 0; }
        public double getHeight() { return bitmap != null ? bitmap.getHeight() : 0; }
        // The size on screen
        public double getScaledWidth() { return srcWidth * scaleX; }
        public double getScaledHeight() { return srcHeight * scaleY; }
        // On-screen size against the source size
        public double getScaleX() { return scaleX; }
        public double getScaleY() { return scaleY; }
        // On-screen size against the bitmap: the scale the view draws the bitmap at
        public double getRealScaleX() { return bitmap != null ? getScaledWidth() / bitmap.getWidth() : 0; }
        public double getRealScaleY() { return bitmap != null ? getScaledHeight() / bitmap.getHeight() : 0; }
        public double getSrcWidth() { return srcWidth; }
        public double getSrcHeight() { return srcHeight; }
        public double getAngle() { return angle; }

        private Matrix matrix() {
            Matrix matrix = new Matrix();
            matrix.postTranslate(-bitmap.getWidth() / 2f, -bitmap.getHeight() / 2f);
            matrix.postScale((float) getRealScaleX(), (float) getRealScaleY());
            matrix.postRotate((float) angle);
            matrix.postTranslate((float) centerX, (float) centerY);
            return matrix;
        }
    }

    private final Img photo = new Img();
    private final Img faceInHole = new Img();
    // {left, top, right, bottom} of the hole, as fractions of the background
    private double[] hole = new double[]{0, 0, 1, 1};

    private final Paint backgroundPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint photoPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

    // The last position of the moving finger
    private float lastX;
    private float lastY;
    // The two fingers' distance and direction, and the photo's scale and angle, when they came down
    private double pinchDistance;
    private double pinchAngle;
    private double pinchScaleX;
    private double pinchScaleY;
    private double pinchPhotoAngle;

    public FaceInHoleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Loads the background, fitted to the view.
     */
    public void addFaceInHole(String path) {
        load(faceInHole, path);
        fitBackground();
        placePhoto();
        invalidate();
    }

    /**
     * Loads the photo, as large as fits into the hole and centred in it.
     */
    public void addPhoto(String path, double[] hole) {
        this.hole = hole;
        load(photo, path);
        placePhoto();
        invalidate();
    }

    /**
     * How opaque the photo shows, from 0 to 1.
     */
    public void setBrightness(float brightness) {
        photoPaint.setAlpha(Math.round(Math.max(0f, Math.min(1f, brightness)) * 255));
        invalidate();
    }

    public Img getPhoto() {
        return photo;
    }

    public Img getFaceInHole() {
        return faceInHole;
    }

    public void unloadAll() {
        unload(photo);
        unload(faceInHole);
        invalidate();
    }

    private void load(Img img, String path) {
        unload(img);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        img.srcWidth = Math.max(0, options.outWidth);
        img.srcHeight = Math.max(0, options.outHeight);
        // Decoded no larger than the screen: the view never shows more pixels
        img.bitmap = Utils.getThumbnailFromPath(path, getResources().getDisplayMetrics().widthPixels,
                getResources().getDisplayMetrics().heightPixels);
    }

    private static void unload(Img img) {
        if (img.bitmap != null && !img.bitmap.isRecycled()) {
            img.bitmap.recycle();
        }
        img.bitmap = null;
    }

    private void fitBackground() {
        if (faceInHole.bitmap == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        double scale = Math.min(getWidth() / faceInHole.srcWidth, getHeight() / faceInHole.srcHeight);
        faceInHole.scaleX = scale;
        faceInHole.scaleY = scale;
        faceInHole.centerX = getWidth() / 2.0;
        faceInHole.centerY = getHeight() / 2.0;
        faceInHole.angle = 0;
    }

    private void placePhoto() {
        if (photo.bitmap == null || faceInHole.bitmap == null || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        double left = faceInHole.getMinX() + hole[0] * faceInHole.getScaledWidth();
        double top = faceInHole.getMinY() + hole[1] * faceInHole.getScaledHeight();
        double right = faceInHole.getMinX() + hole[2] * faceInHole.getScaledWidth();
        double bottom = faceInHole.getMinY() + hole[3] * faceInHole.getScaledHeight();
        double scale = Math.min((right - left) / photo.srcWidth, (bottom - top) / photo.srcHeight);
        photo.scaleX = scale;
        photo.scaleY = scale;
        photo.centerX = (left + right) / 2;
        photo.centerY = (top + bottom) / 2;
        photo.angle = 0;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (oldw == 0 || oldh == 0 || faceInHole.getScaledWidth() == 0) {
            // Pictures added before the view had its size are placed now
            fitBackground();
            placePhoto();
            return;
        }
        // The background is fitted again and the photo keeps its place on it
        double x = (photo.centerX - faceInHole.getMinX()) / faceInHole.getScaledWidth();
        double y = (photo.centerY - faceInHole.getMinY()) / faceInHole.getScaledHeight();
        double scale = faceInHole.scaleX;
        fitBackground();
        photo.centerX = faceInHole.getMinX() + x * faceInHole.getScaledWidth();
        photo.centerY = faceInHole.getMinY() + y * faceInHole.getScaledHeight();
        photo.scaleX *= faceInHole.scaleX / scale;
        photo.scaleY *= faceInHole.scaleY / scale;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (photo.bitmap == null) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                if (event.getPointerCount() == 2) {
                    pinchDistance = distance(event);
                    pinchAngle = direction(event);
                    pinchScaleX = photo.scaleX;
                    pinchScaleY = photo.scaleY;
                    pinchPhotoAngle = photo.angle;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() >= 2) {
                    if (pinchDistance > 0) {
                        double factor = distance(event) / pinchDistance;
                        photo.scaleX = pinchScaleX * factor;
                        photo.scaleY = pinchScaleY * factor;
                    }
                    photo.angle = pinchPhotoAngle + direction(event) - pinchAngle;
                } else {
                    photo.centerX += event.getX() - lastX;
                    photo.centerY += event.getY() - lastY;
                    lastX = event.getX();
                    lastY = event.getY();
                }
                invalidate();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The finger that stays moves the photo on from where it is
                int stays = event.getActionIndex() == 0 ? 1 : 0;
                lastX = event.getX(stays);
                lastY = event.getY(stays);
                break;
        }
        return true;
    }

    private static double distance(MotionEvent event) {
        return Math.hypot(event.getX(1) - event.getX(0), event.getY(1) - event.getY(0));
    }

    // In degrees, clockwise on screen like the photo's angle
    private static double direction(MotionEvent event) {
        return Math.toDegrees(Math.atan2(event.getY(1) - event.getY(0), event.getX(1) - event.getX(0)));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (faceInHole.bitmap != null) {
            canvas.drawBitmap(faceInHole.bitmap, faceInHole.matrix(), backgroundPaint);
        }
        if (photo.bitmap != null) {
            canvas.drawBitmap(photo.bitmap, photo.matrix(), photoPaint);
        }
    }
}
