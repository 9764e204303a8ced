/*
 * Lets the user remove parts of an image in one of three modes. In cut mode, the default, a traced
 * outline is previewed dashed, and on release everything outside it is cleared. In manual mode the
 * released stroke is erased. In auto mode a touch runs CutPastePhotoUtil's flood fill on a
 * background thread and swaps in the result. Touch points map to bitmap space as view / scale -
 * offset, with scale fixed on the first onDraw after setImageBitmap. EraseTask shares mBitmap and
 * mCanvas with the view and replaces both on the main thread.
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
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CutPastePhotoView extends View {

    private Bitmap mBitmap;
    private Canvas mCanvas;
    private Path mPath, mScaledPath;
    private Paint mPaint, mDashPaint;
	private Paint mBitmapPaint;
	private Context context;
	/**
	 * Values for setMode; any value other than MODE_AUTO and MODE_CUT_PATH behaves like
	 * MODE_MANUAL in onTouchEvent, onDraw and touch_up.
	 */
	public static final int MODE_AUTO = 0; 
	public static final int MODE_MANUAL = 1; 
	public static final int MODE_CUT_PATH = 2; 
	private int mode = MODE_CUT_PATH;
	
	private Matrix matrix;
	private int offsetX = 0, offsetY = 0;
	private float scale = 1, sx, sy;
    
    public CutPastePhotoView(Context c) {
    	super(c);
    	context = c;
    	initGraphics();
    }
    
    public CutPastePhotoView(Context context, AttributeSet attr){
    	super(context, attr);
    	this.context = context;
    	initGraphics();
    }
    
    public CutPastePhotoView(Context context, AttributeSet attr, int defStyle) {
		super(context, attr, defStyle);
		this.context = context;
		initGraphics();
	}

    private ProgressDialog progressBar;

    private float mX, mY;
    private float smX, smY;
    
    private boolean calculated = false;
    
    private static final float TOUCH_TOLERANCE = 4;
    
    /**
     * A single background thread runs the flood fills one at a time, and handler posts each result
     * back to the main thread, where view state may be changed.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    private Handler handler = new Handler(Looper.getMainLooper());

	private int strokeWidth = 25;
    
	public void setStrokeWidth(int width) {
		strokeWidth = width;
		mPaint.setStrokeWidth(width);
	}
    
    public int getMode() {
		return mode;
	}

	/**
	 * The mode takes effect on the next touch event and draw; no redraw is triggered here.
	 */
	public void setMode(int mode) {
		this.mode = mode;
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
        // The CLEAR transfer mode makes this paint erase mBitmap pixels to transparent rather than
        // paint a color.
        mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        
        mDashPaint = new Paint();
        mDashPaint.setAntiAlias(true);
        mDashPaint.setFilterBitmap(true);
        mDashPaint.setDither(true);
        mDashPaint.setStyle(Paint.Style.STROKE);
        mDashPaint.setPathEffect(new DashPathEffect(new float[] { 5, 7 }, 0));
        mDashPaint.setStrokeWidth(5);
        mDashPaint.setColor(Color.WHITE);
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        if (mCanvas == null) return;
        
        if (!calculated) {
        	matrix = new Matrix();
        	
        	// The same fit rule as the view's display: the image covers the view, but a bitmap
        	// wider than the view is never enlarged and one no wider is never shrunk.
        	float fitScale = (float) Math.max(getWidth() * 1.0 / mBitmap.getWidth(),
        			getHeight() * 1.0 / mBitmap.getHeight());
        	
        	if (mBitmap.getWidth() > getWidth())
        		scale = Math.min(fitScale, 1);
        	else 
        		scale = Math.max(fitScale, 1);
        	
        	matrix.preScale(scale, scale);
        	matrix.preTranslate(offsetX, offsetY);
        	calculated = true;
        }
        
    	canvas.drawBitmap(mBitmap, matrix, mBitmapPaint);

        // The gesture in progress is drawn in view coordinates on top of the image: dashed white
        // while cutting, with the eraser paint otherwise.
        if (mode == MODE_CUT_PATH)
        	canvas.drawPath(mPath, mDashPaint);
        else
        	canvas.drawPath(mPath, mPaint);
    }
    
    public void setImageBitmap(Bitmap image) {
    	calculated = false;
    	// A mutable ARGB_8888 copy lets mCanvas draw on it and lets cleared pixels keep zero
    	// alpha.
    	mBitmap = image.copy(Bitmap.Config.ARGB_8888, true);
    	mBitmap.setHasAlpha(true);
        Log.d("EraseView", "mBitmap width = " + mBitmap.getWidth() + " height = " + mBitmap.getHeight());
        Log.d("EraseView", "image width = " + getWidth() + " height = " + getHeight());
    	mCanvas = new Canvas(mBitmap);
    }

    public Bitmap getImageBitmap() {
    	return mBitmap;
    }
    
    private void touch_start(float x, float y) {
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
        // Moves only extend both paths; mBitmap changes only in touch_up, and onDraw previews the
        // gesture in the meantime. Points within TOUCH_TOLERANCE on both axes are skipped.
        float dx = Math.abs(x - mX);
        float dy = Math.abs(y - mY);
        
        sx = x / scale - offsetX;
        sy = y / scale - offsetY;
        
        if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
            mPath.quadTo(mX, mY, (x + mX)/2, (y + mY)/2);
            mX = x;
            mY = y;
            
            mScaledPath.quadTo(smX, smY, (sx + smX)/2, (sy + smY)/2);
            smX = sx;
            smY = sy;
        }
    }
    
    private void touch_up() {
        mPath.lineTo(mX, mY);
        mScaledPath.lineTo(smX, smY);
        
        // commit the path to our offscreen
        if (mCanvas != null) {
        	// The width is scaled to bitmap space, e.g. 25 at scale 2 becomes 12.5; fill style
        	// ignores it.
        	mPaint.setStrokeWidth(strokeWidth / scale);
        	// With FILL and an inverse fill type, the CLEAR paint covers everything outside the
        	// outline, which is closed implicitly when filled, so only the traced region remains.
        	if (mode == MODE_CUT_PATH) {
            	mPaint.setStyle(Paint.Style.FILL);
            	mScaledPath.setFillType(Path.FillType.INVERSE_EVEN_ODD);
        	} else {
        		mPaint.setStyle(Paint.Style.STROKE);
            	mScaledPath.setFillType(Path.FillType.EVEN_ODD);
        	}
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
        
        // Any touch action in auto mode can start a fill, but only once the previous task has
        // finished, so moves and the release during a running fill are dropped.
        if (mode == MODE_AUTO) {
        	// E.g. scale 2 and zero offsets turn a tap at (301, 501) into (150.5, 250.5), which is
        	// truncated to the seed (150, 250).
        	float imageX = x / scale - offsetX;
        	float imageY = y / scale - offsetY;
        	
        	if (eraseTask == null || eraseTask.isFinished()) {
        		eraseTask = new EraseTask(mBitmap, (int)imageX, (int)imageY);
        		// The AsyncTask callbacks are called directly rather than through execute:
        		// onPreExecute runs here on the UI thread to show the dialog, doInBackground on
        		// the executor thread, and onPostExecute on the main looper via handler.
        		eraseTask.onPreExecute();

        		executor.execute(new Runnable() {
        			
        			@Override
        			public void run() {
        				// The runnables read the eraseTask field, which is replaced only after
        				// onPostExecute sets finished as its last task step, so they act on the
        				// task created above.
        				eraseTask.doInBackground();

        				handler.post(new Runnable() {
        					
        					@Override
        					public void run() {
        						eraseTask.onPostExecute(null);
        					}
        				});
        			}
        		});
        	}
        } else {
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
        }
        return true;
    }
    
    private EraseTask eraseTask;
    
    /**
     * One flood-fill pass over a given bitmap and seed; finished becomes true only after the
     * result has been installed in the view.
     */
    public class EraseTask extends AsyncTask<Void, Integer, Void> {
		private Bitmap bitmap, erasedBitmap;
		private int x;
		private int y;
		private boolean finished = false;
		
		public EraseTask(Bitmap bitmap, int x, int y) {
			super();
			// Keeps the bitmap reference; the fill draws into a new bitmap, so this one is read
			// but not changed.
			this.bitmap = bitmap;
			this.x = x;
			this.y = y;
		}
		
		@Override
		protected void onPreExecute() {
			// An indeterminate, non-cancelable dialog that stays up until onPostExecute dismisses
			// it.
			progressBar = ProgressDialog.show(context, "", "please wait...", true, false);
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			erasedBitmap = CutPastePhotoUtil.getAutoErasedBitmap(bitmap, x, y);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// The fill result becomes the working image, so a new Canvas is needed for later
			// strokes to draw on it. A seed outside the image gives back the same bitmap.
			mBitmap = erasedBitmap;
			mCanvas = new Canvas(mBitmap);
			invalidate();
			finished = true;
			progressBar.dismiss();
		}

		public boolean isFinished() {
			return finished;
		}
	}
}
