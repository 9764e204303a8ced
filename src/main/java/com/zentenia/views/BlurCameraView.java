/*
 * Paints an erasable image layer over a background bitmap and lets the user erase, restore or zoom
 * by touch. setImageBitmap makes a mutable copy whose Canvas takes the strokes. Clear mode punches
 * transparent holes with a CLEAR transfer mode, while restore mode repaints from a snapshot of the
 * image taken at that call. Touch points go through the inverse of the pinch/pan matrix and then
 * the base fit scale to reach bitmap coordinates. onDraw draws both layers through the fit matrix
 * inside that zoom matrix. setImageBitmap must come before drawing, strokes or panning.
 */
package com.zentenia.views;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

public class BlurCameraView extends View {

	/**
	 * Offset in bitmap units, applied before the fit scale; the touch mapping subtracts it after
	 * dividing by scale, so both directions agree.
	 */
	private int offsetX = 0;
	private int offsetY = 0;

	/**
	 * Base fit scale from bitmap to view, computed lazily on the first draw after setImageBitmap;
	 * it stays 1 until then.
	 */
	private float scale = 1;
	private boolean calculated = false;

	private ProgressDialog progressBar;

	/**
	 * Minimum movement in either axis, in unzoomed view units, before a move extends the stroke;
	 * smaller jitters are ignored.
	 */
	private static final float TOUCH_TOLERANCE = 4;

	public static final int MODE_CLEAR = 0;
	public static final int MODE_RESTORE = 1;
	public static final int MODE_ZOOM = 2;

	/**
	 * Brush width in view pixels; touch_move and touch_up divide it by scale while drawing into
	 * the bitmap.
	 */
	private int strokeWidth = 25;

	private int mode = MODE_CLEAR;
	private Context context;

	public BlurCameraView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		initGraphics();

	}

	public BlurCameraView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initGraphics();

	}

	public BlurCameraView(Context c) {
		super(c);
		this.context = c;
		initGraphics();
	}

	public void setMode(int mode) {
		Log.d("AAA", "change mode to " + mode);
		this.mode = mode;
	}

	public void setStrokeWidth(int width) {
		this.strokeWidth = width;
		Log.d("EraseView", "width = " + width);

		// Both paints take the new width; the conversion to bitmap pixels happens only at draw
		// time.
		mPaint.setStrokeWidth(width);
		mPaintRestore.setStrokeWidth(width);
	}

	public void setShaderPaintRestore() {
		// Snapshots the image as it is now, so restore strokes bring back these pixels even after
		// they are erased. Path coordinates are in bitmap space, so the shader lines up pixel for
		// pixel.
		Bitmap renderedBitmap = mBitmap.copy(Bitmap.Config.ARGB_8888, true);

		BitmapShader shader = new BitmapShader(renderedBitmap, Shader.TileMode.REPEAT,
				Shader.TileMode.REPEAT);
		mPaintRestore.setShader(shader);
	}

	public void setShaderPaint() {
		// Needs setBGImage to have been called first, because the shader is built from bmpBG.
		BitmapShader shader = new BitmapShader(bmpBG, Shader.TileMode.REPEAT,
				Shader.TileMode.REPEAT);

		mPaint.setShader(shader);
	}

	public void initGraphics() {
		matrixValues = new float[9];
		mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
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
		// CLEAR ignores the paint colour and writes transparent pixels wherever the stroke covers,
		// which is how erasing is done.
		mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

		mPaintRestore = new Paint();
		mPaintRestore.setAntiAlias(true);
		mPaintRestore.setDither(true);
		mPaintRestore.setFilterBitmap(true);
		mPaintRestore.setStyle(Paint.Style.STROKE);
		mPaintRestore.setStrokeJoin(Paint.Join.ROUND);
		mPaintRestore.setStrokeCap(Paint.Cap.ROUND);
		mPaintRestore.setStrokeWidth(strokeWidth);

		mDashPaint = new Paint();
		mDashPaint.setAntiAlias(true);
		mDashPaint.setFilterBitmap(true);
		mDashPaint.setDither(true);
		mDashPaint.setStyle(Paint.Style.STROKE);
		mDashPaint.setPathEffect(new DashPathEffect(new float[] { 5, 7 }, 0));
		mDashPaint.setStrokeWidth(5);
		mDashPaint.setColor(Color.WHITE);
	}

	private float[] matrixValues;
	private Paint mPaintRestore;
	private Paint mDashPaint;
	private Matrix matrix;

	/**
	 * true renders to screen with zoom and fit; false renders at the bitmap's own pixel size for
	 * export. Returns early until setImageBitmap has created mCanvas.
	 */
	private void drawCanvas(Canvas canvas, boolean calculateDetectorMatrix) {
		if (mCanvas == null)
			return;

		if (!calculated) {
			matrix = new Matrix();
			// Takes the larger ratio so the image covers the view. For a 1080x1920 view and a
			// 2160x2880 bitmap, fitScale = max(0.5, 0.667) = 0.667, and because the bitmap is
			// wider, scale = 0.667. A 540x960 bitmap gives fitScale = 2 and scale = 2.
			float fitScale = (float) Math.max(1d * getWidth()
					/ mBitmap.getWidth(), 1d * getHeight()
					/ mBitmap.getHeight());

			if (mBitmap.getWidth() > getWidth()) {
				scale = Math.min(fitScale, 1f);
			} else {
				scale = Math.max(fitScale, 1f);
			}

			// preScale followed by preTranslate yields scale(translate(p)), so the offset is
			// applied in bitmap units, matching the inverse used in touch_start and touch_move.
			matrix.preScale(scale, scale);
			matrix.preTranslate(offsetX, offsetY);

			calculated = true;
		}

		// The saved output is drawn at native bitmap size, with no view scale or zoom; the view's
		// own matrix stays for the next onDraw.
		Matrix drawMatrix = matrix;
		if (!calculateDetectorMatrix) {
			drawMatrix = new Matrix();
		}

		canvas.save();

		if (calculateDetectorMatrix) {
			canvas.concat(detectorMatrix);
		}
		// The background is drawn first, so cleared pixels of mBitmap show it through.
		if (bmpBG != null) {
			canvas.drawBitmap(bmpBG, drawMatrix, mBitmapPaint);
		}
		canvas.drawBitmap(mBitmap, drawMatrix, mBitmapPaint);

		canvas.restore();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		drawCanvas(canvas, true);
	}

	public void setImageBitmap(Bitmap bitmap) {
		// Forces the fit matrix to be recomputed for the new bitmap's size on the next draw.
		calculated = false;
		// A mutable ARGB_8888 copy is needed for the Canvas below and so CLEAR strokes can leave
		// real transparency; the caller's bitmap is not drawn into.
		mBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
		mBitmap.setHasAlpha(true);
		// Must follow the copy, because the restore shader snapshots this new mBitmap.
		setShaderPaintRestore();
		Log.d("EraseView", "mBitmap width = " + mBitmap.getWidth()
				+ " height = " + mBitmap.getHeight());
		Log.d("EraseView", "image width = " + getWidth() + " height = "
				+ getHeight());
		mCanvas = new Canvas(mBitmap);
	}

	private Bitmap bmpBG;

	public void setBGImage(Bitmap bmp) {
		this.bmpBG = bmp;
		invalidate();

	}

	/**
	 * Returns the live edited bitmap rather than a copy, so later strokes still change it.
	 */
	public Bitmap getImageBitmap() {
		return (mBitmap);
	}

	/**
	 * Returns null when there is no background. The result has the background's size, and both
	 * layers are drawn at identity, so a larger image is cropped to it.
	 */
	public Bitmap getSavedBitmap() {
		if (bmpBG == null) {
			return null;
		}
		Bitmap bmp = Bitmap.createBitmap(bmpBG.getWidth(), bmpBG.getHeight(), Bitmap.Config.ARGB_8888);

		drawCanvas(new Canvas(bmp), false);

		
		return bmp;
	}

	// matrix detection
	private Matrix detectorMatrix = new Matrix();

	/**
	 * True while a one-finger drag in zoom mode should pan; cleared once a pinch starts or the
	 * finger lifts.
	 */
	private boolean moveActivated = false;

	private Bitmap mBitmap;
	private Path mPath;
	private Path mScaledPath;
	private Paint mPaint;
	private Paint mBitmapPaint;
	private float mX;
	private float mY;
	private float smX;
	private float smY;
	private float sx;
	private float sy;
	private float focusX = 0;
	private float focusY = 0;
	private Canvas mCanvas;
	private ScaleGestureDetector mScaleDetector;

	private float oldX = 0;
	private float oldY = 0;
	private float curX = 0;
	private float curY = 0;
	private boolean scaleActivated = false;

	private void touch_start(float x, float y) {
		float[] point = new float[] { x, y };
		Matrix inverted = new Matrix();
		detectorMatrix.invert(inverted);
		inverted.mapPoints(point);
		x = point[0];
		y = point[1];
		// Maps to bitmap space: with scale 0.5 and zero offsets, the unzoomed view point (300,
		// 400) lands at bitmap (600, 800).
		sx = x / scale - offsetX;
		sy = y / scale - offsetY;
		mPath.reset();
		mPath.moveTo(x, y);
		mScaledPath.reset();
		mScaledPath.moveTo(sx, sy);
		mX = x;
		mY = y;
		smX = sx;
		smY = sy;
	}

	private float detectorScale = 1;

	private void touch_move(float x, float y) {

		float[] point = new float[] { x, y };
		Matrix inverted = new Matrix();
		detectorMatrix.invert(inverted);
		inverted.mapPoints(point);
		x = point[0];
		y = point[1];

		float dx = Math.abs(x - mX);
		float dy = Math.abs(y - mY);

		sx = x / scale - offsetX;
		sy = y / scale - offsetY;

		// The path grows only after at least TOUCH_TOLERANCE of movement, and quadTo through
		// midpoints smooths it. Going from (100,100) to (110,104) adds a curve controlled by
		// (100,100) that ends at (105,102).
		if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
			mPath.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
			mX = x;
			mY = y;
			mScaledPath.quadTo(smX, smY, (sx + smX) / 2, (sy + smY) / 2);
			smX = sx;
			smY = sy;
		}
		if (mCanvas != null) {
			// Dividing by scale keeps the brush at its chosen on-screen size at base fit: 25 with
			// scale 0.5 becomes 50 bitmap pixels. The width is reset afterwards, so strokeWidth
			// stays the reference value.
			mPaint.setStrokeWidth(strokeWidth / scale);
			mPaintRestore.setStrokeWidth(strokeWidth / scale);
			mPaint.setStyle(Paint.Style.STROKE);
			mPaintRestore.setStyle(Paint.Style.STROKE);
			mScaledPath.setFillType(Path.FillType.EVEN_ODD);

			if (mode == MODE_CLEAR) {
				// The whole path since touch down is drawn on every move, so the stroke shows
				// while the finger moves; in MODE_ZOOM nothing is drawn.
				mCanvas.drawPath(mScaledPath, mPaint);
			}
			if (mode == MODE_RESTORE) {
				mCanvas.drawPath(mScaledPath, mPaintRestore);
			}

			mPaint.setStrokeWidth(strokeWidth);
			mPaintRestore.setStrokeWidth(strokeWidth);
		}
	}

	private void touch_up() {
		// Ends the path at the last accepted point, which can trail the final touch by less than
		// TOUCH_TOLERANCE.
		mPath.lineTo(mX, mY);
		mScaledPath.lineTo(smX, smY);
		// commit the path to our offscreen
		if (mCanvas != null) {
			mPaint.setStrokeWidth(strokeWidth / scale);
			mPaintRestore.setStrokeWidth(strokeWidth / scale);
			mPaint.setStyle(Paint.Style.STROKE);
			mPaintRestore.setStyle(Paint.Style.STROKE);
			mScaledPath.setFillType(Path.FillType.EVEN_ODD);

			if (mode == MODE_CLEAR) {
				mCanvas.drawPath(mScaledPath, mPaint);
			} else if (mode == MODE_RESTORE) {
				mCanvas.drawPath(mScaledPath, mPaintRestore);
			}

			mPaint.setStrokeWidth(strokeWidth);
			mPaintRestore.setStrokeWidth(strokeWidth);

		}

		// kill this so we don't double draw
		mPath.reset();
		mScaledPath.reset();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The scale detector sees every event first, so its callbacks update scaleActivated before
		// the switch below reads it.
		mScaleDetector.onTouchEvent(event);

		float x = event.getX();

		float y = event.getY();

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			touch_start(x, y);
			curX = x;
			curY = y;
			oldX = x;
			oldY = y;
			// A drag pans only if it starts in zoom mode with no pinch in progress.
			if (!scaleActivated && mode == MODE_ZOOM) {
				moveActivated = true;
			}
			invalidate();
			break;
		case MotionEvent.ACTION_MOVE:
			curX = x;
			curY = y;
			touch_move(x, y);
			// Once a pinch is active, the drag stops panning for the rest of the gesture, because
			// moveActivated is set again only on the next ACTION_DOWN.
			if (scaleActivated && mode == MODE_ZOOM) {
				moveActivated = false;
			}
			if (moveActivated) {
				// Pans by the change since the previous event; fixTrans then clamps the
				// translation.
				detectorMatrix.postTranslate(curX - oldX, curY - oldY);
				fixTrans();
			} else {
				oldX = curX;
				oldY = curY;
			}
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
			touch_up();
			invalidate();
			moveActivated = false;

			break;
		}

		// Updating after every event makes each pan step a per-event delta rather than a distance
		// from touch down.
		oldX = curX;
		oldY = curY;
		// Returning true keeps the move and up events of the gesture coming to this view.
		return true;
	}

	private void fixScale() {
		detectorMatrix.getValues(matrixValues);
		// Scale values under 1 are raised to 1, so zoom never shrinks below the base fit.
		matrixValues[Matrix.MSCALE_X] = Math.max(matrixValues[Matrix.MSCALE_X], 1f);
		matrixValues[Matrix.MSCALE_Y] = Math.max(matrixValues[Matrix.MSCALE_X], 1f);
		detectorMatrix.setValues(matrixValues);
		fixTrans();
	}

	// keeps the zoomed image covering the view
	private void fixTrans() {
		detectorMatrix.getValues(matrixValues);
		float transX = matrixValues[Matrix.MTRANS_X];
		float transY = matrixValues[Matrix.MTRANS_Y];

		// Displayed size equals bitmap size times fit scale times zoom.
		float bitmapSizeX = mBitmap.getWidth() * scale * detectorScale;
		float bitmapSizeY = mBitmap.getHeight() * scale * detectorScale;

		// Clamps the translation to [view size - displayed size, 0]. With a 1080-wide view and a
		// 2160-wide display, -1500 becomes -1080 and 50 becomes 0. A display narrower than the
		// view is pinned at 0.
		matrixValues[Matrix.MTRANS_X] = Math.min(0, Math.max(transX, getWidth() - bitmapSizeX));
		matrixValues[Matrix.MTRANS_Y] = Math.min(0, Math.max(transY, getHeight() - bitmapSizeY));

		Log.d("AAA", "transX = " + transX + " transY = " + transY + " bitmapSize = "
				+ mBitmap.getWidth() * scale * detectorScale);

		detectorMatrix.setValues(matrixValues);
	}

	private class ScaleListener extends
			ScaleGestureDetector.SimpleOnScaleGestureListener {
		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			if (mode == MODE_ZOOM) {
				scaleActivated = true;
				isFocusSetted = false;
			}
			return true;
		}

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			if (mode == MODE_ZOOM) {
				// detectorScale tracks the total zoom for fixTrans and is floored at 1, like the
				// matrix in fixScale.
				detectorScale *= detector.getScaleFactor();
				detectorScale = Math.max(1f, detectorScale);

				// The pivot stays at the gesture's first focus point, so moving the fingers during
				// a pinch does not shift the zoom centre.
				if (!isFocusSetted) {
					focusX = detector.getFocusX();
					focusY = detector.getFocusY();
					isFocusSetted = true;
				}

				detectorMatrix.postScale(detector.getScaleFactor(),
						detector.getScaleFactor(),
						focusX, focusY);
				fixScale();
			}
			return true;
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
			super.onScaleEnd(detector);
			if (mode == MODE_ZOOM) {
				// Clearing the flag lets the next pinch capture a fresh focus point.
				isFocusSetted = false;
				scaleActivated = false;
			}
		}
	}

	private boolean isFocusSetted = false;

}
