/*
 * Shows a photo under a gray-filtered copy in a ColorTouchView and saves the result. onCreateView
 * turns the argument URIs, or the path remembered in shared preferences, into file paths, then
 * calls createAndConfigurePreview. That method sets the image decoded from .temp_original.jpg as
 * the view's background and starts blurImage, which builds the gray copy asynchronously from the
 * first path. The mode field, set by the blur, undo and brush buttons, decides what the seek bar
 * controls and whether the gray copy is also blurred. Processing callbacks show and hide the lock
 * overlay, and the save button writes the view's bitmap and hands that file to the host through
 * OnReplaceFragment.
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
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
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
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.ixvoro.photo.app.cutpastephoto.R;
import com.zentenia.app_photoeditor.BuyActivity;
import com.zentenia.core.AllocationMemory;
import com.zentenia.core.Filter;
import com.zentenia.core.ImageProcessing;
import com.zentenia.core.Preset;
import com.zentenia.core.Presets;
import com.zentenia.core.ProcessingCallback;
import com.zentenia.core.Utils;
import com.zentenia.core.filters.BlurFilter;
import com.zentenia.core.filters.GrayFilter;
import com.zentenia.lib.ExceptionHandler;
import com.zentenia.lib.MarketingHelper;
import com.zentenia.views.ColorTouchView;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class ColorTouchFragment extends Fragment {
	/** use to rate */
	private static MarketingHelper marketingHelper;

	private static final String PACK_ALL_ID = "pack_all";
	public static final String REMOVE_ADS_PUCHASE_ID = "remove_ads";
	public static final String EXPORT_GIF_PUCHASE_ID = "export_gif";
	private boolean isFirstTime = true;
	private boolean firstAdRecieved = false;

	private ColorTouchView imageView;
	private ImageView btnMenuSelect;
	private LinearLayout shareMenu;
	private ImageView btnBack;
	private ImageView btnBlur;
	private ImageView btnUndo;
	private ImageView btnBrush;
	private View imgLockScreen;
	private View pbLockScreen;
	private SeekBar sbStrokeWidth;
	private ImageView ivBrushMaxi;
	private ImageView ivBrushMini;
	private View eraserTopBar;
	
	private ViewGroup root;
	
	private ProgressDialog progressBar;	
	private RestoreColorTask restoreTask;
	
	private OnReplaceFragment onReplaceFragment;
	
	private boolean returnToCameraActivity = false;
	public static final String INTENT_PARAM_URIS = "uris";
	private Parcelable[] imgUris;
	
	private static final int MODE_BLUR = 0;
	private static final int MODE_UNDO = 1;
	private static final int MODE_BRUSH = 2;
	
	/**
	 * Starts in brush mode. MODE_UNDO never lasts, because the undo button switches straight to
	 * brush mode.
	 */
	private int mode = MODE_BRUSH;
	
	/**
	 * blurSize is the seek bar progress itself, while brushSize is progress plus 15. The default
	 * brushSize of 40 therefore puts the bar at 25, and a bar at 0 gives a 15-wide stroke.
	 */
	private int blurSize = 25;
	private int brushSize = 40;
	
	/**
	 * Same indexes as originalFileNames. The entry is true when the path came from Uri.getPath
	 * because the media query gave no row, and false for a media-store DATA path or the remembered
	 * path.
	 */
	private List<Boolean> originalFileTypes;
	public List<String> originalFileNames;
	
	/**
	 * Background bitmap of the view, recycled and decoded again on each createAndConfigurePreview
	 * call.
	 */
	public Bitmap mBitmap;
	public ImageView btnModeAuto;
	public ImageView btnModeCutPath;
	public ImageView btnModeManual;
	
	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
		Log.d("Lifecycle", "OnAttach");
		if (!(activity instanceof OnReplaceFragment)) {
			throw new ClassCastException(activity.toString() + " must implement OnReplaceFragment");
		}
		onReplaceFragment = (OnReplaceFragment) activity;
        Toast.makeText(activity,"Touch to colorize",Toast.LENGTH_SHORT).show();
	}

	/**
	 * onCreate reads the arguments back under the same two keys, so the literal
	 * "start_from_camera" must match in both places.
	 */
	public static ColorTouchFragment newInstance(Parcelable[] uris, boolean returnToCamera) {
		ColorTouchFragment fragment = new ColorTouchFragment();
        Bundle args = new Bundle();
        args.putParcelableArray(INTENT_PARAM_URIS, uris);
        args.putBoolean("start_from_camera", returnToCamera);
        fragment.setArguments(args);
        return fragment;
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		// getArguments is only filled when the fragment is built through newInstance. Without it
		// these reads throw.
		imgUris = getArguments().getParcelableArray(INTENT_PARAM_URIS);
		returnToCameraActivity = getArguments().getBoolean("start_from_camera", false);
		// The field is static, so every instance shares it and each onCreate replaces it.
		marketingHelper = new MarketingHelper(getActivity(), getActivity());
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,	Bundle savedInstanceState) {
		root = (ViewGroup) inflater.inflate(R.layout.activity_color_touch, container,
				false);
		
		imgLockScreen = root.findViewById(R.id.imgLockScreen);
		pbLockScreen = root.findViewById(R.id.pbLockScreen);
		
		shareMenu = (LinearLayout) root.findViewById(R.id.shareMenu);
		btnMenuSelect = (ImageView) root.findViewById(R.id.btnMenuSelect);
		btnBack = (ImageView) root.findViewById(R.id.btnBack);
		btnBlur = (ImageView) root.findViewById(R.id.btnBlur);
		btnUndo = (ImageView) root.findViewById(R.id.btnUndo);
		btnBrush = (ImageView) root.findViewById(R.id.btnBrush);
		sbStrokeWidth = (SeekBar) root.findViewById(R.id.sbStrokeWidth);
		ivBrushMaxi = (ImageView) root.findViewById(R.id.ivBrushMaxi);
		ivBrushMini = (ImageView) root.findViewById(R.id.ivBrushMini);
		imageView = (ColorTouchView) root.findViewById(R.id.eraser_image);
		
		sbStrokeWidth.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			// Blur is applied only when the finger lifts, not in onProgressChanged, so one drag
			// starts one processing run instead of one per step.
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				if (mode == MODE_BLUR) {
					blurSize = seekBar.getProgress();
					// Writes to the same .temp output path that createAndConfigurePreview uses,
					// always from the first original file.
					blurImage(getActivity(), imageView, originalFileNames.get(0), 
							Utils.getFolderPath(
									getActivity(),
									getActivity().getString(
											R.string.photoFolder)) + "/.temp"
									+ getString(R.string.extension));
				}
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// In brush mode the stroke width follows the bar live. Progress 0 gives 15 and
				// progress 25 gives 40.
				if (mode == MODE_BRUSH) {
					brushSize = progress+15;
					imageView.setStrokeWidth(brushSize);
				}
			}
		});
		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				onBackPressed();
			}
		});
		
		btnBlur.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// mode must be set before setProgress. setProgress calls onProgressChanged, and in
				// blur mode that listener leaves brushSize alone instead of overwriting it with
				// the blur value.
				mode = MODE_BLUR;
				ivBrushMaxi.setBackgroundResource(R.drawable.blur_maxi);
		        ivBrushMini.setBackgroundResource(R.drawable.blur_mini);
		        sbStrokeWidth.setProgress(blurSize);
		        btnBlur.setBackgroundResource(R.drawable.blur_on);
		        btnBrush.setBackgroundResource(R.drawable.brush_off);
			}
		});
		
		btnUndo.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mode = MODE_UNDO;
				// Undo ends in brush mode, as on the blur screen.
				btnBrush.performClick();
				// mode is MODE_BRUSH by now, so the rebuilt gray copy has no blur and onSuccess
				// keeps no brushed pixels. Every stroke made so far is therefore dropped.
				createAndConfigurePreview(originalFileNames.get(0));
			}
		});
		
		btnBrush.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mode = MODE_BRUSH;
				ivBrushMaxi.setBackgroundResource(R.drawable.brush_maxi);
		        ivBrushMini.setBackgroundResource(R.drawable.brush_mini);
		        // Reverses the progress+15 mapping. A brushSize of 40 sets progress 25, and the
		        // listener computes 40 again.
		        sbStrokeWidth.setProgress(brushSize-15);
		        btnBlur.setBackgroundResource(R.drawable.blur_off);
		        btnBrush.setBackgroundResource(R.drawable.brush_on);
			}
		});
		
		ImageView imgSaveHdr = (ImageView)root.findViewById(R.id.imgSaveHdr);
		imgSaveHdr.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Saving results
				String fileName = getProcessedFileName();
				// The file extension picks the format; PNG ignores the quality of 100. A write
				// error is reported and the screen stays, so nothing goes on with a missing file.
				try (OutputStream fOut = new FileOutputStream(fileName)) {
					if (fileName.endsWith(".png"))
						imageView.getSavedBitmap().compress(Bitmap.CompressFormat.PNG, 100, fOut);
					else
						imageView.getSavedBitmap().compress(Bitmap.CompressFormat.JPEG, 100, fOut);

					fOut.flush();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					Toast.makeText(getActivity(), getString(R.string.failed_notification), Toast.LENGTH_SHORT).show();
					return;
				} catch (IOException e) {
					e.printStackTrace();
					Toast.makeText(getActivity(), getString(R.string.failed_notification), Toast.LENGTH_SHORT).show();
					return;
				}

				Log.d("steps", "BackgroundEraserActivity step: "
						+ fileName);
		        
		        if (onReplaceFragment != null) {
		        	List<Uri> uris = new ArrayList<Uri>();
		        	// Uri.parse on a plain file path gives a URI without a scheme. The next screen
		        	// gets it as a one-element array.
		        	Uri imgUri = Uri.parse(fileName);
		        	uris.add(imgUri);
		        	onReplaceFragment.onReplace("choose_processing", null, uris.toArray(new Uri[1]), true, false);	
		        }
			}
		});
		
		// Both lists are rebuilt on each onCreateView, so index 0 is always the first argument
		// URI.
		originalFileNames = new ArrayList<String>();
		originalFileTypes = new ArrayList<Boolean>();
		
		// gallery images
		if (imgUris != null) {
			String[] filePathColumn = { MediaStore.Images.Media.DATA };

			for (int i = 0; i < imgUris.length; i++) {
				Uri selectedImage = (Uri)imgUris[i];
				Cursor cursor = null;
				boolean managed = true;
				// managedQuery is tried first, and the content resolver is the fallback if it
				// throws; that cursor is closed here after use.
				try {
					cursor = getActivity().managedQuery(selectedImage,
							filePathColumn, null, null, null);
				} catch (Exception e) {
					managed = false;
					cursor = getActivity().getContentResolver().query(
							selectedImage, filePathColumn, null, null, null);
				}

				// A cursor without the DATA column or without a row counts as no cursor.
				if (cursor != null && cursor.getColumnIndex(MediaStore.Images.Media.DATA) >= 0 && cursor.moveToFirst()) {
					int column_index = cursor
							.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
					cursor.moveToFirst();

					originalFileNames.add(cursor.getString(column_index));
					originalFileTypes.add(false);
				} else {
					// Used when the query gives no cursor, no DATA column or no row. The path part
					// of the URI stands in for the file path.
					originalFileNames.add(((Uri)imgUris[i]).getPath());
					originalFileTypes.add(true);
				}
				if (!managed && cursor != null) cursor.close();
			}
		} else {
			// no uris given: use the last saved original path
			String tempCameraPath = getOriginalFilePath();
			if (tempCameraPath != null) {
				originalFileNames.add(tempCameraPath);
				originalFileTypes.add(false);
			}
		}
		
		// At least one path is needed here. With no URIs and nothing remembered, the list is empty
		// and get(0) throws IndexOutOfBoundsException.
		Log.d("steps", "ColorTouchActivity show: "+originalFileNames.get(0));
		
		// Remembered so that a later launch without URIs falls back to this path.
		saveOriginalFilePath(originalFileNames.get(0));
		createAndConfigurePreview(originalFileNames.get(0));
		return root;
	}
	
	/**
	 * The background always comes from .temp_original.jpg in the photo folder. The file argument
	 * feeds only blurImage, and any exception is logged and reported through ExceptionHandler.
	 */
	private void createAndConfigurePreview(String file) {
		try {
			if (mBitmap != null && !mBitmap.isRecycled())
				mBitmap.recycle();
			
			int procImageViewWidth = imageView.getWidth();
	        int procImageViewHeight = imageView.getHeight();
	        if (procImageViewWidth <= 0) {
	        	procImageViewWidth = getProcImageViewWidth();
	        }
	        if (procImageViewHeight <= 0) {
	        	procImageViewHeight = getProcImageViewHeight();
	        }
			mBitmap = BitmapFactory.decodeFile(Utils.getFolderPath(
					getActivity(), getActivity().getString(R.string.photoFolder))
					+ "/.temp_original.jpg");
			
			Log.d("AAA", "colortouch createAndConfigurePreview filename = " + file);
			
			// If decoding fails, the view keeps whatever background it had before.
			if (mBitmap != null) {			
				imageView.setBGImage(mBitmap);
				imageView.invalidate();
			} 
	        
	        blurImage(getActivity(), imageView, file, 
					Utils.getFolderPath(
							getActivity(),
							getActivity().getString(
									R.string.photoFolder)) + "/.temp"
							+ getString(R.string.extension));
			
		} catch (Exception e) {
			e.printStackTrace();
			new ExceptionHandler(e, "CreateAndConfigurePreviewError");
		}
	}	
	

	
	public int getProcImageViewHeight() {
		return getActivity().getWindowManager().getDefaultDisplay().getHeight();
	}
	
	public int getProcImageViewWidth() {
		return getActivity().getWindowManager().getDefaultDisplay().getWidth();
	}
	
	@Override
	public void onStart() {
		super.onStart();

		// Runs on every onStart, so the rate check repeats each time the fragment becomes visible.
		rate();
	}

	/**
	 * try to rate
	 */
	private void rate() {
		try {
			if (marketingHelper != null) {
				marketingHelper.updateRateCondition();
				marketingHelper.showRate(10);
			}
		} catch (Throwable e) {
			e.printStackTrace();
			new ExceptionHandler(e, "ShowRate");
		}
	}

	/**
	 * Dialogs list
	 */
	private final class Dialogs {
		/**
		 * The id that onCreateDialog matches against.
		 */
		private static final int RATE = 1;		
	}
	
	/**
	 * Returns null for any other id, or when no MarketingHelper exists.
	 */
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case Dialogs.RATE:
			return marketingHelper != null ? marketingHelper.createRateDialog(
					getString(R.string.rateTitle), getActivity().getPackageName()) : null;
			
		}
		return null;
	}
	
	/**
	 * Opened with URIs, it goes back to choose_processing with the same URIs. Opened without them,
	 * it goes back to the camera screen.
	 */
	public void onBackPressed() {
			if (imgUris != null) {
				if (onReplaceFragment != null)
					onReplaceFragment.onReplace("choose_processing", null, imgUris, true, false);
			} else {
				if (onReplaceFragment != null)
					onReplaceFragment.onReplace("camera", null, null, false, false);
			}
	}

	/**
	 * The preferences file and the key share the name "originalfilepath". commit writes
	 * synchronously before returning.
	 */
	public void saveOriginalFilePath(String path) {
		SharedPreferences preferences = getActivity().getSharedPreferences(
				"originalfilepath", Context.MODE_PRIVATE);
		SharedPreferences.Editor preferencesEd = preferences.edit();
		preferencesEd.putString("originalfilepath", path);
		preferencesEd.commit();
	}

	public String getOriginalFilePath() {
		SharedPreferences preferences = getActivity().getSharedPreferences(
				"originalfilepath", Context.MODE_PRIVATE);
		return preferences.getString("originalfilepath", null);
	}

	/**
	 * stores the list of product ids as a count and indexed entries
	 */
	public void setProductIds(List<String> productIds) {
		SharedPreferences preferences = getActivity().getSharedPreferences("productIds",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor preferencesEd = preferences.edit();

		// Only the first count entries are read back, so entries left over from a longer list are
		// ignored. For example, ["a","b"] stores a count of 2 with productId0=a and productId1=b.
		preferencesEd.putInt("ProductIdsCount", productIds.size());
		for (int i = 0; i < productIds.size(); i++) {
			preferencesEd.putString("productId" + i, productIds.get(i));
		}
		preferencesEd.commit();
	}

	/**
	 * Reads, appends and rewrites the whole list without checking for duplicates, so adding the
	 * same id twice stores it twice.
	 */
	public void addProductId(String productId) {
		List<String> ids = getProductIds();

		ids.add(productId);
		setProductIds(ids);
	}

	public List<String> getProductIds() {
		SharedPreferences productIds = getActivity().getSharedPreferences(
				"productIds", Context.MODE_PRIVATE);
		List<String> ids = new ArrayList<String>();

		int idsCount = productIds.getInt("ProductIdsCount", 0);
		for (int i = 0; i < idsCount; i++) {
			// A missing indexed entry is read as an empty string, so the list size always equals
			// the stored count.
			ids.add(productIds.getString("productId" + i, ""));
		}

		return ids;
	}

	/** request code of the buy dialog */
	public static final int BUY_DIALOG_CODE = 1;

	/**
	 * onPreExecute runs on the UI thread, where it shows the progress dialog and takes the view's
	 * bitmap. doInBackground writes that bitmap to newPath and calls AllocationMemory.restoreColor
	 * when oldPath is set. onPostExecute then dismisses the dialog and starts the next screen with
	 * newPath.
	 */
	public class RestoreColorTask extends AsyncTask<Void, Integer, Void> {
		/**
		 * Shadows the fragment's mBitmap and holds only the bitmap taken in onPreExecute.
		 */
		private Bitmap mBitmap;
		private String oldPath;
		private String newPath;
		private boolean finished = false;
		
		public RestoreColorTask(String oldPath, String newPath) {
			this.oldPath = oldPath;
			this.newPath = newPath;
		}
		
		@Override
		protected void onPreExecute() {
			progressBar = ProgressDialog.show(getActivity(), "", "please wait...", true, false);
			mBitmap = imageView.getImageBitmap();
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				OutputStream fOut = new FileOutputStream(newPath);
				// As with the save button, the extension of newPath picks PNG or JPEG.
				if (newPath.endsWith(".png"))
					mBitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
				else
					mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
				
				if (oldPath != null) {
					AllocationMemory.restoreColor(oldPath, newPath);
				}
				fOut.flush();
				fOut.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Set only after the background work, so isFinished reports true once onPostExecute
			// has started.
			finished = true;
			progressBar.dismiss();
			Log.d("steps", "BackgroundManualEraserActivity step: "+newPath);
			
			Intent tmpIntent = new Intent();
			tmpIntent.setClass(getActivity(), ChooseProcessingFragment.class);
			List<Uri> uris = new ArrayList<Uri>();
        	Uri imgUri = Uri.parse(newPath);
        	uris.add(imgUri);
        	tmpIntent.putExtra(INTENT_PARAM_URIS, uris.toArray(new Uri[1]));
			tmpIntent.putExtra("start_from_camera", true);
			startActivity(tmpIntent);
		}
		
		public boolean isFinished() {
			return finished;
		}
	}

	/**
	 * show dialog for buying - showing market items
	 * 
	 * @param items
	 *            market items
	 */
	public void showBuyDialog(List<String> items) {
		// The list must really be an ArrayList, since the cast below fails on any other List.
		// onActivityResult handles the reply under BUY_DIALOG_CODE.
		Intent intent = new Intent(getActivity(), BuyActivity.class);
		// pass an stringList to view
		intent.putStringArrayListExtra("productIds", (ArrayList<String>) items);

		startActivityForResult(intent, BUY_DIALOG_CODE);
	}

	/**
	 * Called from the processing onStart callback. The overlay stays up until onSuccess, onFail or
	 * onCancelled.
	 */
	public void lockScreen() {
		imgLockScreen.setVisibility(View.VISIBLE);
		pbLockScreen.setVisibility(View.VISIBLE);
	}
	
	public void unlockScreen() {
		// INVISIBLE rather than GONE, so the overlay keeps its place in the layout.
		imgLockScreen.setVisibility(View.INVISIBLE);
		pbLockScreen.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only a RESULT_OK reply from the buy screen is acted on, and the action is just a log
		// line.
		if (requestCode == BUY_DIALOG_CODE) {
			if (resultCode == Activity.RESULT_OK) {
				try {
					Log.d("ads", "hideAds on ActivityResult");
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}
	
	public String getProcessedFileName() {
		String path = Utils.getFolderPath(getActivity(), getActivity()
				.getString(R.string.photoFolder))
				+ "/";

		path += "erase_manual";
		path += getString(R.string.extension);

		return path;
	}

	/**
	 * Builds one preset whose filter order is gray, then blur when in blur mode. Brush mode gives
	 * [gray]; blur mode with blurSize 25 gives [gray, blur 25]. The JSON result configures
	 * ImageProcessing.
	 */
	private String createBlurJSONPreset() {
		// preset with a gray filter on 3 channels, and a blur in blur mode
		final GrayFilter filter = new GrayFilter();
		filter.setUse3channels(true);
		
		List<Filter> filters = new ArrayList<Filter>();
		filters.add(filter);
		// In blur mode the gray copy is also blurred by the bar's blur size.
		if (mode == MODE_BLUR) {
			final BlurFilter blur = new BlurFilter();
			blur.setBlurSize(blurSize);
			filters.add(blur);
		}
		Filter[] flts = new Filter[filters.size()];
		filters.toArray(flts);

		List<Preset> presets = new ArrayList<Preset>();
		final Preset preset = new Preset();
		preset.setFilters(flts);

		presets.add(preset);
		Preset[] presetArray = new Preset[presets.size()];
		presets.toArray(presetArray);

		final Presets parent = new Presets(null, presetArray, null);

		final String json = parent.convertToJSON();
		Log.d("processing", json);
		return json;
	}
	/**
	 * Process image asynchronously.
	 */
	private void blurImage(final Context context, final ColorTouchView eraseView,
			final String inFile, final String outFile) {
		BitmapFactory.Options options = new BitmapFactory.Options();
	    options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(inFile, options);
	    int width = options.outWidth;
	    int height = options.outHeight;

		final ImageProcessing imageProcessing = new ImageProcessing(context,
				createBlurJSONPreset(), width, height, new ProcessingCallback() {

					@Override
					public void onSuccess(String filePath) {
						// New result. In blur mode it keeps the color brushed in so far: the
						// cleared pixels of the old gray copy are cleared in the new one.
						Bitmap brushed = eraseView.getImageBitmap();
				        eraseView.setImageBitmap(BitmapFactory.decodeFile(filePath));
				        if (mode == MODE_BLUR && brushed != null) {
				        	Paint keep = new Paint();
				        	// DST_IN multiplies each new pixel's alpha by the old bitmap's alpha
				        	// at the same place. An old pixel with alpha 0 clears the new one, and
				        	// one with alpha 255 leaves it unchanged.
				        	keep.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
				        	new Canvas(eraseView.getImageBitmap()).drawBitmap(brushed, 0, 0, keep);
				        	eraseView.invalidate();
				        }
				        unlockScreen();
					}

					@Override
					public void onBitmapCreated(final Bitmap bmp) {
						
					}

					@Override
					public void onFail(Throwable e) {
						unlockScreen();
					}

					@Override
					public void onCancelled() {
						unlockScreen();
					}

					@Override
					public void onStart() {
						lockScreen();
					}

					@Override
					public void onBitmapCreatedOpenCV() {
					}
				}) {
			
		};

		// Start processing with given media files.
		List<String> media = new ArrayList<String>();
		// Only this one input file is processed.
		media.add(inFile);
		Log.d("steps", "inFile = " + media.get(0) + " outFile = " + outFile);
		imageProcessing.processPictureAsync(media, outFile);
	}

}
