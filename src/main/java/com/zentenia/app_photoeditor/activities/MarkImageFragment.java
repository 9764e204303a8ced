/*
 * Lets the user mark points on an image, preview a squeeze or stretch built from them, and save
 * the result. initData resolves the argument URIs to file paths and stores the first one in
 * SharedPreferences, and a thumbnail of that path sized to the marking view is loaded into it. The
 * first Next press copies the marked points as percentages into the static points field and shows
 * the stretch preview. The seek bar then sets the scale, and a second Next press runs SaveTask,
 * which writes the bitmap and hands its URI to the host through OnReplaceFragment. The static mode
 * field is shared by the tool buttons and the seek bar.
 */
package com.zentenia.app_photoeditor.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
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
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.ixvoro.photo.app.cutpastephoto.R;
import com.zentenia.core.Utils;
import com.zentenia.lib.ExceptionHandler;
import com.zentenia.views.MarkImageView;
import com.zentenia.views.StretchView;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MarkImageFragment extends Fragment{

	private Parcelable[] imgUris;
	public static final String INTENT_PARAM_URIS = "uris";

	private ArrayList<String> originalFileNames = new ArrayList<String>();

	private ImageView toolStretch;
	private ImageView toolSqueeze;
	private ImageView imgLockScreen;

	private ProgressBar bar;

	private MarkImageView markImageView;

	// 1 = squeeze, 0 = stretch
	public static int mode	= 1;

	private ImageView back;
	private ImageView next;

	/**
	 * Filled on each Next press and read by the seek bar listener, so it is null until the first
	 * press.
	 */
	public static List<Float> points = null;

	public Bitmap mBitmap;
	private StretchView stretchView;
	private SeekBar scaleFactor;
	private View buttons;
	private boolean returnToCameraActivity = false;
	private OnReplaceFragment onReplaceFragment;

	/**
	 * Makes only the first onCreateView of this instance load the preview bitmap.
	 */
	private boolean firstStart = true;

	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
		Log.d("Lifecycle", "OnAttach");
		if (activity instanceof OnReplaceFragment) {
			onReplaceFragment = (OnReplaceFragment) activity;
		} else {
			throw new ClassCastException(activity.toString() + " must implement OnReplaceFragment");
		}
	}

	/**
	 * The arguments are read back in onCreate, and start_from_camera decides whether Back opens
	 * CameraPreviewActivity.
	 */
	public static MarkImageFragment newInstance(Parcelable[] uris, boolean startFromCamera) {
		MarkImageFragment fragment = new MarkImageFragment();
		Bundle args = new Bundle();
		args.putParcelableArray(INTENT_PARAM_URIS, uris);
		args.putBoolean("start_from_camera", startFromCamera);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		imgUris = getArguments().getParcelableArray(INTENT_PARAM_URIS);
		returnToCameraActivity = getArguments().getBoolean("start_from_camera", false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.activity_markimage, container, false);
		initViews(rootView);
		// initData must run before the preview is built, because it fills originalFileNames, whose
		// first entry is loaded.
		initData();
		if (firstStart){
			createAndConfigurePreview(originalFileNames.get(0));
			firstStart = false;
		}
		return rootView;
	}

	@Override
	public void onResume(){
		super.onResume();
		markImageView.invalidate();
	}

	private void initViews(View rootView){
		back = (ImageView)rootView.findViewById(R.id.activity_document_touch_back);
		next = (ImageView)rootView.findViewById(R.id.activity_document_touch_next);
		toolSqueeze = (ImageView)rootView.findViewById(R.id.toolSqueeze);
		toolStretch = (ImageView)rootView.findViewById(R.id.toolStretch);
		imgLockScreen = (ImageView)rootView.findViewById(R.id.imgLockScreen);
		bar = (ProgressBar)rootView.findViewById(R.id.activity_document_touch_bar);

		markImageView = (MarkImageView)rootView.findViewById(R.id.markImageView);
		stretchView = (StretchView)rootView.findViewById(R.id.stretchView);
		scaleFactor = (SeekBar)rootView.findViewById(R.id.scaleFactor);
		buttons = rootView.findViewById(R.id.buttons);

		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		next.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The points are taken before the marking view's bitmaps are disposed, and this
				// happens on both presses.
				points = markImageView.getPercentPoints();
				markImageView.disposeBitmaps();
				// First press switches to the stretch preview, second press saves
				if (stretchView.getVisibility() == View.INVISIBLE){
					markImageView.setVisibility(View.INVISIBLE);
					stretchView.setVisibility(View.VISIBLE);
					stretchView.setBitmap(mBitmap);
					scaleFactor.setVisibility(View.VISIBLE);
					// In the listener below, 50 maps to a scale of 1.0.
					scaleFactor.setProgress(50);
					buttons.setVisibility(View.INVISIBLE);
				}else {
					new SaveTask().execute();
				}
			}
		});

		scaleFactor.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				boolean onSqueeze = mode == 1;
				// With a seek bar max of 100 the scale runs from 0.5 to 1.5, for example 0 gives
				// 0.5, 50 gives 1.0 and 100 gives 1.5.
				float scale = progress / 100.0f + 0.5f;
				stretchView.setStretchFactor(points, onSqueeze, scale);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}
		});

		// The static mode is reset on every view creation so that it matches the squeeze button,
		// which is shown as selected below.
		mode = 1;
		toolSqueeze.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mode = 1;
				toolSqueeze.setBackgroundResource(R.drawable.thin_on);
				toolStretch.setBackgroundResource(R.drawable.tall_off);
				markImageView.setMode(mode);
			}
		});

		toolStretch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mode = 0;
				toolSqueeze.setBackgroundResource(R.drawable.thin_off);
				toolStretch.setBackgroundResource(R.drawable.tall_on);
				markImageView.setMode(mode);
			}
		});


		toolSqueeze.setBackgroundResource(R.drawable.thin_on);
		toolStretch.setBackgroundResource(R.drawable.tall_off);
	}

	private Context self() {
		return getActivity();
	}

	private void initData() {
		originalFileNames.clear();
		if (imgUris != null) {
			String[] projection = { MediaStore.Images.Media.DATA };
			Cursor cursor = null;
			// Each URI is resolved to a file path through the DATA column. If managedQuery throws,
			// the content resolver is queried directly. A cursor that gives no path falls back to
			// the URI's own path.
			for (Parcelable uri : imgUris) {
				// Records which cursor this loop must close itself.
				boolean managed = true;
				try {
					cursor = getActivity().managedQuery((Uri)uri, projection, null, null, null);
				}
				catch (final Exception ex) {
					managed = false;
					cursor = getActivity().getContentResolver().query((Uri)uri, projection, null, null, null);
				}
				// A cursor without the DATA column or without a row counts as no cursor.
				if (cursor != null && cursor.getColumnIndex(MediaStore.Images.Media.DATA) >= 0 && cursor.moveToFirst()) {
					int column_index = cursor
							.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
					cursor.moveToFirst();
					originalFileNames.add(cursor.getString(column_index));
				} else {
					// For example, a file URI whose path is /sdcard/a.jpg adds /sdcard/a.jpg.
					originalFileNames.add(((Uri) uri).getPath());
				}
				// The resolver's own cursor is closed here; the managed one is the activity's.
				if (!managed && cursor != null) cursor.close();
			}
			// The first path is persisted so that an instance created without URIs can reload the
			// same image in the branch below, where a missing key gives an empty string.
			SharedPreferences sp = getActivity().getSharedPreferences("Warp", Context.MODE_PRIVATE);
			SharedPreferences.Editor ed = sp.edit();
			ed.putString("originalFileNames", originalFileNames.get(0));
			ed.commit();
		}else{
			SharedPreferences sp = getActivity().getSharedPreferences("Warp", Context.MODE_PRIVATE);
			originalFileNames.add(sp.getString("originalFileNames", ""));
		}
	}

	public void onBackPressed() {
		// In the stretch preview, Back returns to marking and rebuilds the preview bitmap.
		// Otherwise it leaves this screen for the camera or the home screen.
		if (stretchView.getVisibility() == View.VISIBLE){
			markImageView.setVisibility(View.VISIBLE);
			// The mode is read before the preview is rebuilt and applied again after it.
			int mode = markImageView.getMode();
			stretchView.setVisibility(View.INVISIBLE);
			scaleFactor.setVisibility(View.INVISIBLE);
			createAndConfigurePreview(originalFileNames.get(0));
			buttons.setVisibility(View.VISIBLE);
			markImageView.setMode(mode);
		}else if (returnToCameraActivity){
			startActivity(new Intent(getActivity(), CameraPreviewActivity.class));
		}else {
			Class splashScreen = SplashFragment.getHomeScreenClass(getActivity());
			Intent intent = new Intent(getActivity(), splashScreen);
			startActivity(intent);
		}
	}

	protected boolean isFullVersion(){
		// True only when the package name contains "full".
		return getActivity().getPackageName().contains("full");
	}

	public class SaveTask extends AsyncTask<Void, Integer, Void> {


		/**
		 * The path is fixed when the task object is constructed on the UI thread, so onPostExecute
		 * reports the same file that doInBackground wrote.
		 */
		String outputPath = Utils.getFullFileName(getActivity(), getActivity().getString(R.string.photoFolder), "jpg");

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... unused) {
			FileOutputStream os = null;

			try {
				os = new FileOutputStream(outputPath);


				// The format follows the file extension, and both branches use quality 100.
				if (outputPath.endsWith(".png")) {
					stretchView.getStretchBitmap().compress(Bitmap.CompressFormat.PNG, 100, os);
				} else {
					stretchView.getStretchBitmap().compress(Bitmap.CompressFormat.JPEG, 100, os);
				}
				os.flush();
				os.close();

			} catch (FileNotFoundException e) {
				e.printStackTrace();
				// A failed write ends in onCancelled, so the editor is not opened on a missing
				// file.
				cancel(false);
			}
			catch (IOException e) {
				e.printStackTrace();
				cancel(false);
			}

			return(null);
		}

		@Override
		protected void onPostExecute(Void result) {
			List<Uri> uris = new ArrayList<Uri>();
			uris.add(Uri.parse(outputPath));
			// The single saved path is passed as a one-element URI array, with a null path and
			// false for the last flag.
			onReplaceFragment.onReplace("choose_processing", null, uris.toArray(new Uri[uris.size()]), returnToCameraActivity, false);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			Toast.makeText(getActivity(), getString(R.string.failed_notification), Toast.LENGTH_SHORT).show();
		}
	}

	public int getProcImageViewHeight() {
		// Screen height, used as the fallback size before the marking view has been laid out.
		return getActivity().getWindowManager().getDefaultDisplay().getHeight();
	}

	public int getProcImageViewWidth() {
		// Screen width, used as the fallback size before the marking view has been laid out.
		return getActivity().getWindowManager().getDefaultDisplay().getWidth();
	}

	private void createAndConfigurePreview(String origFileName)
	{
		try
		{
			// The previous bitmap is recycled before a new one is loaded, so that Back in the
			// preview does not keep two copies.
			if(mBitmap != null && !mBitmap.isRecycled()) {
				mBitmap.recycle();
			}
			int h = markImageView.getHeight();
			int w = markImageView.getWidth();
			// Fall back to the screen size before the view has been laid out
			w = (w > 0) ? w : getProcImageViewWidth();
			h = (h > 0) ? h : getProcImageViewHeight();
			// For example, when onCreateView runs before layout, the width and height are 0, so
			// the thumbnail is sized to the screen.
			mBitmap = Utils.getThumbnailFromPath(origFileName,w,h);
			markImageView.setWarpBitmap(mBitmap);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// Any load failure is passed to ExceptionHandler instead of ending the fragment.
			new ExceptionHandler(e,"CreateAndConfigurePreviewError");
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			// Every Throwable is swallowed, including a NullPointerException when the view was
			// never created.
			markImageView.disposeBitmaps();
		} catch (Throwable t) {}
	}
}
