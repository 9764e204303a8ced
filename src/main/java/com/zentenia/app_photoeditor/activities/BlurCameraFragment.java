/*
 * Loads one photo, shows it in a BlurCameraView with a blurred copy of the same photo as the
 * view's background, and lets the user brush, erase, zoom, change blur strength or reset before
 * saving. onCreate reads the URIs and camera flag from the arguments. onCreateView wires the
 * tools, resolves each URI to a file path, stores the first path in shared preferences and builds
 * the preview from it. The blur runs asynchronously through ImageProcessing with a one-filter JSON
 * preset built from blurSize, and the screen is locked until it finishes. Save writes the view's
 * bitmap to a fixed file and asks the host, which onAttach requires to implement
 * OnReplaceFragment, to switch to the processing screen.
 */
package com.zentenia.app_photoeditor.activities;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.ixvoro.photo.app.cutpastephoto.R;
import com.zentenia.core.AllocationMemory;
import com.zentenia.core.Filter;
import com.zentenia.core.ImageProcessing;
import com.zentenia.core.Preset;
import com.zentenia.core.Presets;
import com.zentenia.core.ProcessingCallback;
import com.zentenia.core.Utils;
import com.zentenia.core.filters.BlurFilter;
import com.zentenia.lib.ExceptionHandler;
import com.zentenia.lib.MarketingHelper;
import com.zentenia.views.BlurCameraView;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class BlurCameraFragment extends Fragment{

	/**
	 * Returns the host activity, which is null while the fragment is detached.
	 */
	public Activity self(){
    	return getActivity();
    }
    
    /**
     * Host callback set in onAttach; save and back use it to switch screens, and both skip
     * navigation while it is null.
     */
    private OnReplaceFragment onReplaceFragment;
    
    @Override
    public void onAttach(Context context) {
    	// Attaching to a host that does not implement OnReplaceFragment throws here, so the
    	// problem shows at attach time rather than at the first save or back.
    	super.onAttach(context);
    	android.util.Log.d("Lifecycle", "OnAttach");
    	if (context instanceof OnReplaceFragment)
    		onReplaceFragment = (OnReplaceFragment) context;
		else
			throw new ClassCastException(context.toString() + " must implement OnReplaceFragment");
    }
	
	public static final String REMOVE_ADS_PUCHASE_ID = "remove_ads";
	public static final String EXPORT_GIF_PUCHASE_ID = "export_gif";
	private static final String PACK_ALL_ID = "pack_all";
	public static final String INTENT_PARAM_URIS = "uris";
	
	/**
	 * Stores the URIs under INTENT_PARAM_URIS and the flag under "start_from_camera", the keys
	 * onCreate reads back. Passing null URIs makes onCreateView fall back to the path saved in
	 * preferences.
	 */
	public static BlurCameraFragment newInstance(final Parcelable[] uris, final boolean startFromCamera)
    {
        final BlurCameraFragment f = new BlurCameraFragment();
 
        final Bundle args = new Bundle();
        args.putParcelableArray(INTENT_PARAM_URIS, uris);
        args.putBoolean("start_from_camera", startFromCamera);
        f.setArguments(args);
 
        return f;
    }
	
	/**
	 * While this is null, rate and onCreateDialog do nothing.
	 */
	private static MarketingHelper marketingHelper;

    public static final int BUY_DIALOG_CODE = 1;

    private final class Dialogs
	{
		private static final int RATE = 1;
	}
    
	/**
	 * These are this fragment's own tool states. They are not the values passed to
	 * imageView.setMode, which uses MODE_CLEAR for brush, blur and undo, MODE_RESTORE for eraser
	 * and MODE_ZOOM for zoom.
	 */
	private static final int MODE_BLUR = 0;
	private static final int MODE_UNDO = 1;
	private static final int MODE_BRUSH = 2;
	private static final int MODE_ERASE = 3;
	private static final int MODE_ZOOM = 4;
	
	/**
	 * Current tool. The seek bar listener reads it to decide whether progress sets blur strength
	 * on release or brush width while dragging.
	 */
	private int mode = MODE_BRUSH;
	/**
	 * Passed to BlurFilter as is; the seek bar progress maps one to one onto it.
	 */
	private int blurSize = 25;
	/**
	 * Brush width is seek bar progress plus 15, so progress 0 gives 15 and the starting 40 matches
	 * progress 25.
	 */
	private int brushSize = 25 + 15;
	
	private ImageView btnBack;
	private ImageView btnZoom;
	private ImageView btnBlur;
	private ImageView btnBrush;
	private ImageView btnEraser;
	private ImageView btnUndo;
	private ImageView ivBrushMaxi;
	private ImageView ivBrushMini;
	private SeekBar sbStrokeWidth;
	private View seekBarContainer;
	public ImageView btnModeAuto;
	public ImageView btnModeCutPath;
	public ImageView btnModeManual;
	
	private View imgLockScreen;
    private View pbLockScreen;
	private BlurCameraView imageView;
    private View eraserTopBar;
    
    private boolean firstAdRecieved = false;

	/**
	 * Null here selects the saved-path fallback in onCreateView and sends back navigation to the
	 * camera screen.
	 */
	private Parcelable[] imgUris;
    /**
     * Kept in step with originalFileTypes, one entry per URI; only index 0 is used for preview,
     * undo and blur.
     */
    public List<String> originalFileNames;
    private List<Boolean> originalFileTypes;
    private boolean isFirstTime = true;
    /**
     * Bitmap decoded from the source file for the view; createAndConfigurePreview recycles it
     * before decoding the next one.
     */
    public Bitmap mBitmap;
    private ProgressDialog progressBar;
    
    private RestoreColorTask restoreTask;
    
    //SUB-METHODS---------------------------------------------------------------------------------------
    
    public class RestoreColorTask extends AsyncTask<Void, Integer, Void> {

        /**
         * Captured from the view in onPreExecute on the UI thread, so doInBackground never touches
         * the view.
         */
        private Bitmap mBitmap;
        private String oldPath;
        private String newPath;
        
        public RestoreColorTask(final String oldPath, final String newPath) {            
        	this.oldPath = oldPath; 
        			
        	this.newPath = newPath;
        }
        
        private boolean finished = false;
        @Override
        protected void onPreExecute() {
            // Indeterminate and not cancelable, so the user waits until onPostExecute dismisses
            // it.
            progressBar = ProgressDialog.show(getActivity(), "", "please wait...", true, false);
            mBitmap = imageView.getImageBitmap();
        }
        
        @Override
        protected Void doInBackground(Void... params) {	
        	try{
				// The extension picks the format: a path ending in ".png" is written as PNG,
				// anything else as JPEG, both at quality 100.
				final OutputStream os = new FileOutputStream(newPath);
				if(newPath.endsWith(".png")) mBitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
				else mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
				
				// Runs only when an old path was given, and receives both paths.
				if(oldPath != null)AllocationMemory.restoreColor(oldPath, newPath);
				os.flush();  
				os.close();		
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
            return null;
        }
        
        @Override
        protected void onPostExecute(Void result) {
            finished = true;
            progressBar.dismiss();
			Log.d("steps", "BackgroundManualEraserActivity step: " + newPath);
			
			Intent goToProcessing = new Intent(getActivity(), ChooseProcessingFragment.class);
			final List<Uri> uris = new ArrayList<Uri>();
			uris.add(Uri.parse(newPath));

			// The new file goes as a one-element Uri array under the same key newInstance uses.
			goToProcessing.putExtra(
				   	INTENT_PARAM_URIS, 
				   	uris.toArray(new Uri[1]));
			
			goToProcessing.putExtra("start_from_camera", true);
			startActivity(goToProcessing);
            
        }
        public boolean isFinished() {
            return finished;
        }
    };
	
	/**
	 * Photo folder plus "/erase_manual" plus the extension string; the same name every time. The
	 * extension also decides PNG or JPEG in the save handler.
	 */
	public String getProcessedFileName(){
		final String processedPath = Utils.getFolderPath(getActivity(), getActivity().getString(R.string.photoFolder))+"/";
		return processedPath+"erase_manual" + getString(R.string.extension);
	}

    private boolean returnToCameraActivity = false;
    
    //ACTIVITY LIFECYCLE--------------------------------------------------------------------------------

	@Override
	public void onCreate(final Bundle savedInstanceState) {  	
		super.onCreate(savedInstanceState);
		// Requires arguments to be set, as newInstance does; getArguments() returning null would
		// throw here.
		imgUris = getArguments().getParcelableArray(INTENT_PARAM_URIS);
		returnToCameraActivity = getArguments().getBoolean("start_from_camera", false);
	}
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
    	View v = inflater.inflate(R.layout.activity_blurcamera, container, false);
    	imgLockScreen = v.findViewById(R.id.imgLockScreen);
		pbLockScreen = v.findViewById(R.id.pbLockScreen);
        btnBack = (ImageView)v.findViewById(R.id.btnBack);
        btnBlur = (ImageView)v.findViewById(R.id.btnBlur);        
        btnUndo = (ImageView)v.findViewById(R.id.btnUndo);
        btnBrush = (ImageView)v.findViewById(R.id.btnBrush);
        btnZoom = (ImageView)v.findViewById(R.id.btnZoom);
        btnEraser = (ImageView)v.findViewById(R.id.btnEraser);
        sbStrokeWidth = (SeekBar)v.findViewById(R.id.sbStrokeWidth);
        ivBrushMaxi = (ImageView)v.findViewById(R.id.ivBrushMaxi);
        ivBrushMini = (ImageView)v.findViewById(R.id.ivBrushMini);
        seekBarContainer = v.findViewById(R.id.seekBarContainer);
        imageView = (BlurCameraView)v.findViewById(R.id.eraser_image);
        sbStrokeWidth.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Blur strength is applied only when the finger lifts, because each change reruns
				// the full blur on the source file.
				if(mode == MODE_BLUR){
					blurSize = seekBar.getProgress();
					blurImage(getActivity(), imageView, originalFileNames.get(0), Utils.getFolderPath(getActivity(), getActivity().getString(R.string.photoFolder))+"/.temp.jpg");
				}
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Width changes live while dragging. For example, progress 10 gives brushSize 25,
				// which goes straight to the view.
				if(mode == MODE_BRUSH||mode == MODE_ERASE){
					brushSize = progress+15;
					imageView.setStrokeWidth(brushSize);
				}
			}
		});
        btnBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		btnEraser.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// mode is set before setProgress, so the onProgressChanged call that setProgress
				// can trigger sees the eraser mode and reapplies the stroke width.
				mode = MODE_ERASE;
				seekBarContainer.setVisibility(View.VISIBLE);
				imageView.setMode(BlurCameraView.MODE_RESTORE);
				ivBrushMaxi.setBackgroundResource(R.drawable.brush_maxi);
				ivBrushMini.setBackgroundResource(R.drawable.brush_mini);
				sbStrokeWidth.setProgress(brushSize-15);
				btnEraser.setBackgroundResource(R.drawable.tool_eraser_on);
				btnBlur.setBackgroundResource(R.drawable.blur_off);
				btnBrush.setBackgroundResource(R.drawable.brush_off);
				btnZoom.setBackgroundResource(R.drawable.zoom_off);
			}
		});
		btnBlur.setOnClickListener(new View.OnClickListener() {
			
			@Override 
			public void onClick(View v) {
				mode = MODE_BLUR;
				imageView.setMode(BlurCameraView.MODE_CLEAR);
				seekBarContainer.setVisibility(View.VISIBLE);
				ivBrushMaxi.setBackgroundResource(R.drawable.blur_maxi);
				ivBrushMini.setBackgroundResource(R.drawable.blur_mini);
				// With mode already blur, setProgress only moves the bar; the blur reruns only on
				// onStopTrackingTouch, so switching tools does not blur again.
				sbStrokeWidth.setProgress(blurSize);
				btnEraser.setBackgroundResource(R.drawable.tool_eraser_off);
				btnBlur.setBackgroundResource(R.drawable.blur_on);
				btnBrush.setBackgroundResource(R.drawable.brush_off);
				btnZoom.setBackgroundResource(R.drawable.zoom_off);
			}
		}); 
		btnUndo.setOnClickListener(new View.OnClickListener() {
			
			@Override 
			public void onClick(View v) {
				mode = MODE_UNDO;
				seekBarContainer.setVisibility(View.VISIBLE);
				imageView.setMode(BlurCameraView.MODE_CLEAR);
				// The brush click sets mode to MODE_BRUSH straight away, so MODE_UNDO lasts only
				// inside this handler. The source file is then reloaded and blurred again.
				btnBrush.performClick();
				createAndConfigurePreview(originalFileNames.get(0));
			}
		});
		btnBrush.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mode = MODE_BRUSH;
				seekBarContainer.setVisibility(View.VISIBLE);
				imageView.setMode(BlurCameraView.MODE_CLEAR);
				ivBrushMaxi.setBackgroundResource(R.drawable.brush_maxi);
				ivBrushMini.setBackgroundResource(R.drawable.brush_mini);
				sbStrokeWidth.setProgress(brushSize-15);
				btnEraser.setBackgroundResource(R.drawable.tool_eraser_off);
				btnBrush.setBackgroundResource(R.drawable.brush_on);
				btnBlur.setBackgroundResource(R.drawable.blur_off);
				btnZoom.setBackgroundResource(R.drawable.zoom_off);
			}
		});
		btnZoom.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mode = MODE_ZOOM;
				// INVISIBLE hides the seek bar but keeps its layout space. The brush size icons
				// are left as they were.
				seekBarContainer.setVisibility(View.INVISIBLE);
				imageView.setMode(BlurCameraView.MODE_ZOOM);
				btnEraser.setBackgroundResource(R.drawable.tool_eraser_off);
				btnZoom.setBackgroundResource(R.drawable.zoom_on);
				btnBlur.setBackgroundResource(R.drawable.blur_off);
				btnBrush.setBackgroundResource(R.drawable.brush_off);
			}
		});
		final ImageView saveBtn = (ImageView) v.findViewById(R.id.imgSaveHdr);
		saveBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The output name is fixed, so each save overwrites the last one. Navigation goes
				// ahead when there was no bitmap to write; a failed write is reported and the
				// screen stays.
				final String path = getProcessedFileName();
				try {
					if(imageView.getSavedBitmap() != null){
						try (final OutputStream os = new FileOutputStream(path)) {
							if(path.endsWith(".png")) imageView.getSavedBitmap().compress(Bitmap.CompressFormat.PNG, 100, os);
							else imageView.getSavedBitmap().compress(Bitmap.CompressFormat.JPEG, 100, os);
							os.flush();
						}
					}
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					Toast.makeText(getActivity(), getString(R.string.failed_notification), Toast.LENGTH_SHORT).show();
					return;
				} catch (IOException e) {
					e.printStackTrace();
					Toast.makeText(getActivity(), getString(R.string.failed_notification), Toast.LENGTH_SHORT).show();
					return;
				}
				Log.d("steps", "BackgroundEraserActivity step: " + path);
				if(onReplaceFragment != null){
					final List<Uri> uris = new ArrayList<Uri>();
					uris.add(Uri.parse(path));
					
					onReplaceFragment.onReplace(
							"choose_processing",
							null,
							uris.toArray(new Uri[1]),
							true,
							false);
				}
			}
		});

		

        // Rebuilt each time the view is created, so entries from an earlier view never carry over.
        originalFileNames = new ArrayList<>();
        originalFileTypes = new ArrayList<>();
        if(imgUris != null){
			// For each URI, ask the media store for the file path. If the managed query throws,
			// try a plain resolver query. If no cursor gives a path, use the URI's own path.
			// originalFileTypes records true only for that raw-path case.
			final String filePathColumn[] = {MediaStore.Images.Media.DATA};
			Cursor c;
			for(Parcelable uri :imgUris){
				boolean managed = true;
				try{
					c = self().managedQuery((Uri) uri, filePathColumn, null, null,
							null);
				}catch(Exception ex){
					managed = false;
					c = self().getContentResolver().query((Uri) uri, filePathColumn, null, null,
							null);
				}
				// A cursor without the DATA column or without a row counts as no cursor.
				if(c != null && c.getColumnIndex(filePathColumn[0]) >= 0 && c.moveToFirst()){
					final int columnIndex = c
							.getColumnIndexOrThrow(filePathColumn[0]);
					c.moveToFirst();
					originalFileNames.add(c.getString(columnIndex));
					originalFileTypes.add(false);			
				}else{
					// Raw URI path, used when no query gives a DATA value; for example, a file URI
					// yields its file path.
					originalFileNames.add(((Uri)uri).getPath());
					originalFileTypes.add(true);
				}
				// The resolver's own cursor is closed here; the managed one is the activity's.
				if(!managed && c != null) c.close();
			}
		}else{
			// No URIs were passed, so the path stored by an earlier run is reused. If none was
			// stored, the lists stay empty.
			final String path = getOriginalFilePath();
			if(path != null){
				originalFileNames.add(path);
				originalFileTypes.add(false);
			}
		}
        // Needs at least one path: an empty URI array, or no URIs and no stored path, makes get(0)
        // throw here.
        Log.d("steps", "BackgroundManualEraserActivity show: "+originalFileNames.get(0));
        // Storing the path lets a later instance created without URIs reopen the same photo.
        saveOriginalFilePath(originalFileNames.get(0));
        createAndConfigurePreview(originalFileNames.get(0));
        
    	return v;
    }

    /**
     * The preference file and the key are both "originalfilepath". commit writes synchronously on
     * the calling thread.
     */
    public void saveOriginalFilePath(final String str){
    	final SharedPreferences prefs = (getActivity()).getSharedPreferences("originalfilepath", Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = prefs.edit();
		editor.putString("originalfilepath", str);
		editor.commit();
    }

    public String getOriginalFilePath(){
    	final SharedPreferences prefs = (getActivity()).getSharedPreferences("originalfilepath", Context.MODE_PRIVATE);
    	return prefs.getString("originalfilepath", null);
    }
    
    private void createAndConfigurePreview(final String path){
		
		try{
			if(mBitmap!=null && !mBitmap.isRecycled()) {
    	        mBitmap.recycle();
            }
			int w = imageView.getWidth();
			int h = imageView.getHeight();
			
			if(w<=0){
				w = getProcImageViewWidth();
			}
			if(h<=0){
				h = getProcImageViewHeight();
			}
			
			// decodeFile returns null for a missing or unreadable file; the view is then left
			// unchanged, but the blur below still runs.
			mBitmap = BitmapFactory.decodeFile(path);

			if (mBitmap != null) {
					imageView.setImageBitmap(mBitmap);
					imageView.invalidate();
			}
			
			// This preview writes its blur to .temp.png, while the seek bar writes .temp.jpg in
			// the same folder.
			blurImage(getActivity(), imageView, path, Utils.getFolderPath(getActivity(), getActivity().getString(R.string.photoFolder))+"/.temp.png");
		}catch(Exception e){
			e.printStackTrace();
			new ExceptionHandler(e, "CreateAndConfigurePreviewError");
		}
	}
    
    /**
     * Full display size, meant for use when the view has no size yet, as before its first layout.
     */
    public int getProcImageViewHeight(){
		return getActivity().getWindowManager().getDefaultDisplay().getHeight();
	}
	
	public int getProcImageViewWidth(){
		return getActivity().getWindowManager().getDefaultDisplay().getWidth();
	}
    
	/**
	 * Asks the helper to update its rate condition and shows the rate dialog when showRate(10) is
	 * true; any error is reported and goes no further.
	 */
	private void rate(){
    	try{
	    	if(marketingHelper!= null){
		    	marketingHelper.updateRateCondition();
		    	if(marketingHelper.showRate(10))
		    		getActivity().showDialog(Dialogs.RATE);
	    	}
    	}catch(Throwable th){
			th.printStackTrace();
			new ExceptionHandler(th, "ShowRate");
		}
    }
    
    /**
     * Returns null for any id other than RATE, or while the helper is null.
     */
    protected Dialog onCreateDialog(int id) {
		if (id == Dialogs.RATE)
		{
			if (marketingHelper != null){
		    	return marketingHelper.createRateDialog(getString(R.string.rateTitle), getActivity().getPackageName());
			}
		}
		return null;
	}
	
    /**
     * With URIs, returns to the processing screen with the original URIs; without them, goes to
     * the camera screen.
     */
    public void onBackPressed() {
    	if(imgUris!=null&& onReplaceFragment != null)
			onReplaceFragment.onReplace("choose_processing", null, imgUris, true, false);
		else{
            if(onReplaceFragment != null) onReplaceFragment.onReplace("camera", null, null, false, false);
		}
    }
    /**
     * Shows the overlay and progress view while a blur runs. unlockScreen hides them with
     * INVISIBLE.
     */
    public void lockScreen() {
	    imgLockScreen.setVisibility(View.VISIBLE);
	    pbLockScreen.setVisibility(View.VISIBLE);
	}
	public void unlockScreen() {
	    imgLockScreen.setVisibility(View.INVISIBLE);
	    pbLockScreen.setVisibility(View.INVISIBLE);
	}
   
	/**
	 * Builds one Presets holding a single Preset that holds a single BlurFilter, then turns it
	 * into JSON. blurSize is read at call time, so the latest released seek bar value is used.
	 */
	private String createBlurJSONPreset(){
    	final List<Preset> presets = new ArrayList<Preset>();
    	
    	final BlurFilter blurFilter = new BlurFilter();
    	blurFilter.setBlurSize(blurSize);
    	
    	List<Filter> filters = new ArrayList<Filter>();
        filters.add(blurFilter);
        
        final Preset preset;
        presets.add(preset = new Preset());
        preset.setFilters(filters.toArray(new Filter[filters.size()]));
    	
    	final Presets parent = new Presets(null, presets.toArray(new Preset[presets.size()]), null);
    	
    	final String data = parent.convertToJSON();
    	Log.d("processing", data);
    	
    	return data;
    }
    
    private void blurImage(final Context context, final BlurCameraView eraseView, final String srcPath, final String dstPath){
    	int photoWidth;
		int photoHeight;
		BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
		// Decodes only the bounds, so the size is known without allocating pixels; for an
		// unreadable file outWidth and outHeight are -1.
		bmpFactoryOptions.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(srcPath, bmpFactoryOptions);
		photoWidth = bmpFactoryOptions.outWidth;
		photoHeight = bmpFactoryOptions.outHeight;
		ImageProcessing ip = new ImageProcessing(context, createBlurJSONPreset(), photoWidth, photoHeight, new ProcessingCallback() {
			
			@Override
			public void onSuccess(String path) {
				// The blurred result is read back from the output path and becomes the view's
				// background, under the user's strokes.
				eraseView.setBGImage(BitmapFactory.decodeFile(path));
				unlockScreen();
			}
			
			@Override
			public void onStart() {
				lockScreen();
			}
			
			@Override
			public void onFail(Throwable th) {
				// Failure and cancel also unlock, so the overlay never stays after a run ends
				// without a result.
				unlockScreen();
			}
			
			@Override
			public void onCancelled() {
				unlockScreen();
			}

			@Override
			public void onBitmapCreated(Bitmap bitmap) {
				
			}

			@Override
			public void onBitmapCreatedOpenCV() {
				
			}
		});
		List<String> srcFiles = new ArrayList<String>();
		srcFiles.add(srcPath);
		// Processes the one source file into dstPath and returns before it is done. Results arrive
		// only through the callback above.
		ip.processPictureAsync(srcFiles, dstPath);
    }
    
}
