/*
 * Shows an editable ARGB copy of an image, optionally over a background bitmap, and turns the
 * copy's pixels transparent wherever the user drags a finger. onTouchEvent feeds touch_start,
 * touch_move and touch_up. These map screen points into bitmap space by dividing by scale and
 * subtracting the offsets, then stroke a path onto mCanvas with a CLEAR-mode paint. onDraw renders
 * through a matrix that is rebuilt on the first draw after each setImageBitmap call.
 * getSavedBitmap composites the background and the edited image at one-to-one size. No pixels are
 * erased until setImageBitmap has given mCanvas a target.
 */
package com.zentenia.views;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

public class ColorTouchView extends View {

    private Bitmap mBitmap;
    private Bitmap bmpBG;
    /**
     * Canvas backed by mBitmap; while it is null no image has been set, and drawCanvas and the
     * touch handlers skip all drawing.
     */
    private Canvas mCanvas;
    /**
     * mPath follows the gesture in raw view coordinates, mScaledPath follows the same gesture in
     * bitmap coordinates, and only mScaledPath is drawn onto mBitmap.
     */
    private Path mPath, mScaledPath;
    private Paint mPaint, mDashPaint;
	private Paint mBitmapPaint;
	private Context context;
	
	private Matrix matrix;
	/**
	 * Scale and offsets map bitmap space to view space as view = (bitmap + offset) * scale; touch
	 * handling inverts this as bitmap = view / scale - offset. Both offsets start at 0.
	 */
	private int offsetX = 0, offsetY = 0;
	private float scale = 1, sx, sy;
    
    public ColorTouchView(Context c) {
    	super(c);
    	context = c;
    	initGraphics();
    }
    
    public ColorTouchView(Context context, AttributeSet attr){
    	super(context, attr);
    	this.context = context;
    	initGraphics();
    }
    
    public ColorTouchView(Context context, AttributeSet attr, int defStyle) {
		super(context, attr, defStyle);
		this.context = context;
		initGraphics();
	}

    private ProgressDialog progressBar;

    private float mX, mY;
    private float smX, smY;
    
    private boolean calculated = false;
    
    /**
     * A move must travel at least this many view pixels on one axis before it adds a curve
     * segment; smaller jitter is ignored.
     */
    private static final float TOUCH_TOLERANCE = 4;

	/**
	 * Eraser width in view pixels; each stroke divides it by scale so the erased band looks this
	 * wide on screen.
	 */
	private int strokeWidth = 25;
	
	public void setStrokeWidth(int width) {
		strokeWidth = width;
		Log.d("EraseView", "width = " + width);
		mPaint.setStrokeWidth(width);
	}
    
    public void initGraphics() {
		mPath = new Path();
        mScaledPath = new Path();
        
		mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        mPaint.setFilterBitmap(true);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(strokeWidth);
        // CLEAR mode makes every stroke with this paint set the covered pixels of mBitmap to fully
        // transparent instead of painting a color; round joins and caps give the eraser circular
        // ends.
        mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        
        mDashPaint = new Paint();
        mDashPaint.setAntiAlias(true);
        mDashPaint.setFilterBitmap(true);
        mDashPaint.setDither(true);
        mDashPaint.setStyle(Paint.Style.STROKE);
        // White dashes five pixels long with seven-pixel gaps.
        mDashPaint.setPathEffect(new DashPathEffect(new float[] { 5, 7 }, 0));
        mDashPaint.setStrokeWidth(5);
        mDashPaint.setColor(Color.WHITE);
    }
    
    /**
     * Draws the background and then the image into canvas; reuseMatx true uses the cached view
     * matrix, false uses an identity matrix so pixels land one-to-one.
     */
    private void drawCanvas(Canvas canvas, boolean reuseMatx) {
        if (mCanvas == null) return;
        
        if (!calculated) {
        	matrix = new Matrix();
        	
        	// fitScale is the larger of the two view-to-bitmap ratios, so the image covers the
        	// view on both axes; e.g. a 540x960 bitmap in a 1080x1920 view gives max(2, 2) = 2,
        	// and because 540 is not wider than 1080, scale becomes max(2, 1) = 2.
        	float fitScale = (float) Math.max(getWidth() * 1.0 / mBitmap.getWidth(),
        			getHeight() * 1.0 / mBitmap.getHeight());
        	
        	// A bitmap wider than the view is never enlarged and one no wider than the view is
        	// never shrunk; e.g. a 2160x1000 bitmap in a 1080x1920 view gives fitScale max(0.5,
        	// 1.92) = 1.92 but scale 1.
        	if (mBitmap.getWidth() > getWidth())
        		scale = Math.min(fitScale, 1);
        	else 
        		scale = Math.max(fitScale, 1);
        	
        	// preScale followed by preTranslate applies the offset first and the scale second,
        	// which matches the inverse used in touch_start and touch_move.
        	matrix.preScale(scale, scale);
        	matrix.preTranslate(offsetX, offsetY);
        	calculated = true;
        }
        
        // The saved picture is drawn unscaled; the view keeps its matrix for the next onDraw.
        Matrix drawMatrix = matrix;
        if (!reuseMatx)
        	drawMatrix = new Matrix();
        
        // The background is drawn first so the transparent holes erased in mBitmap reveal it.
        if (bmpBG != null)
        	canvas.drawBitmap(bmpBG, drawMatrix, mBitmapPaint);
        
        canvas.drawBitmap(mBitmap, drawMatrix, mBitmapPaint);
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
    	drawCanvas(canvas, true);
    }
    
    public void setImageBitmap(Bitmap image) {
    	calculated = false;
    	// Copies into a mutable ARGB_8888 bitmap so the Canvas below can draw on it and erased
    	// pixels can hold zero alpha. The caller's bitmap is left unchanged, and clearing
    	// calculated makes the next draw recompute scale for the new size.
    	mBitmap = image.copy(Bitmap.Config.ARGB_8888, true);
    	mBitmap.setHasAlpha(true);
        Log.d("EraseView", "mBitmap width = " + mBitmap.getWidth() + " height = " + mBitmap.getHeight());
        Log.d("EraseView", "image width = " + getWidth() + " height = " + getHeight());
    	mCanvas = new Canvas(mBitmap);
    	invalidate();
    }

    public void setBGImage(Bitmap image) {
    	bmpBG = image;
    	invalidate();
    }
    
    /**
     * Returns the live working bitmap, so later strokes keep changing it.
     */
    public Bitmap getImageBitmap() {
    	return mBitmap;
    }
    
    public Bitmap getSavedBitmap() {
    	// The output takes its size from bmpBG, so a background must have been set, and image
    	// pixels beyond its bounds are cut off. If no image has been set, drawCanvas returns at
    	// once and the result stays fully transparent.
    	Bitmap bitmap = Bitmap.createBitmap(bmpBG.getWidth(), bmpBG.getHeight(), Bitmap.Config.ARGB_8888);
    	Canvas canvas = new Canvas(bitmap);
    	drawCanvas(canvas, false);
    	return bitmap;
    }
    
    private void touch_start(float x, float y) {
        // Converts the touch into bitmap coordinates; e.g. with scale 2 and zero offsets, a touch
        // at (300, 500) starts the erase path at (150, 250).
        sx = x / scale - offsetX;
        sy = y / scale - offsetY;
    	
        mPath.reset();
        mPath.moveTo(x, y);
        
        mScaledPath.reset();
        mScaledPath.moveTo(sx, sy);
        
        mX = x; mY = y;
        smX = sx; smY = sy;
    }
    
    private void touch_move(float x, float y) {
        float dx = Math.abs(x - mX);
        float dy = Math.abs(y - mY);
        
        sx = x / scale - offsetX;
        sy = y / scale - offsetY;
        
        // Each accepted point adds a quadratic curve whose control is the previous point and whose
        // end is the midpoint, which smooths the line; e.g. previous (100, 100) and new (110, 104)
        // add a curve ending at (105, 102).
        if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
            mPath.quadTo(mX, mY, (x + mX)/2, (y + mY)/2);
            mX = x;
            mY = y;
            
            mScaledPath.quadTo(smX, smY, (sx + smX)/2, (sy + smY)/2);
            smX = sx;
            smY = sy;
        }
        
        // The whole path so far is redrawn on every move so the erasing follows the finger;
        // repeating a CLEAR stroke over pixels that are already cleared leaves them unchanged.
        if (mCanvas != null) {
        	// The width is divided by scale for bitmap space, e.g. 25 at scale 2 becomes 12.5, and
        	// is then restored so the paint keeps the view-pixel width.
        	mPaint.setStrokeWidth(strokeWidth / scale);
        	mPaint.setStyle(Paint.Style.STROKE);
        	mScaledPath.setFillType(Path.FillType.EVEN_ODD);
        	mCanvas.drawPath(mScaledPath, mPaint);
        	mPaint.setStrokeWidth(strokeWidth);
        }
    }
    
    private void touch_up() {
        // The curves end at midpoints, so a final line to the last accepted point completes the
        // stroke before it is committed.
        mPath.lineTo(mX, mY);
        mScaledPath.lineTo(smX, smY);
        
        // commit the path to our offscreen
        if (mCanvas != null) {
        	mPaint.setStrokeWidth(strokeWidth / scale);
        	mPaint.setStyle(Paint.Style.STROKE);
        	mScaledPath.setFillType(Path.FillType.EVEN_ODD);
        	mCanvas.drawPath(mScaledPath, mPaint);
        	mPaint.setStrokeWidth(strokeWidth);
        }

        // kill this so we don't double draw
        mPath.reset();
        mScaledPath.reset();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        
        // Only down, move and up are handled; returning true for every event keeps this view
        // receiving the rest of each gesture.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touch_start(x, y);
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                touch_move(x, y);
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                touch_up();
                invalidate();
                break;
        }
        return true;
    }
}
