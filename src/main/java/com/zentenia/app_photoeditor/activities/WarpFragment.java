/*
 * Shows the first image passed to the fragment in a WarpView for warping, then saves the warped
 * result and passes it to the next screen. newInstance stores the URIs and a "start_from_camera"
 * flag in the arguments, and onCreate reads them back. onCreateView wires the buttons and calls
 * initData to turn the URIs into file paths. On first creation it also loads a display-sized
 * thumbnail into the WarpView. SaveTask decodes the full original, writes the warped bitmap to a
 * new file, and asks the host (an OnReplaceFragment, checked in onAttach) to open
 * "choose_processing" with that file. originalFileNames is shared by preview and save, and both
 * read only its first entry.
 */
package com.zentenia.app_photoeditor.activities;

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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.ixvoro.photo.app.cutpastephoto.R;
import com.zentenia.core.Utils;
import com.zentenia.lib.ExceptionHandler;
import com.zentenia.lib.MarketingHelper;
import com.zentenia.lib.SettingsHelper;
import com.zentenia.views.WarpView;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class WarpFragment extends Fragment {

    /**
     * Taken from the arguments under INTENT_PARAM_URIS; initData casts each element to Uri, and
     * null means "reuse the path saved in preferences".
     */
    private Parcelable[] imgUris;
    
    public static final String INTENT_PARAM_URIS = "uris";
    
    private WarpView warpView;
    private ProgressBar bar;
    /**
     * Rebuilt by every initData call; preview, save and the preference entry all use only index 0.
     */
    private ArrayList<String> originalFileNames = new ArrayList<String>();
    private ImageView back;
    private ImageView next;
    private ImageView restore;
    private ImageView grid;
    private ImageView toolPull;
    private ImageView toolPush;
    private ImageView toolMove;
    private ImageView toolEraser;
    private ImageView imgLockScreen;
    /**
     * Cleared after the first preview load, so later onCreateView calls do not call
     * createAndConfigurePreview again.
     */
    private boolean firstStart = true;
    /**
     * Read from the "start_from_camera" argument; it picks the onBackPressed target and is passed
     * on when the saved image is handed to "choose_processing".
     */
    private boolean returnToCameraActivity = false;
    /**
     * Current preview thumbnail given to the WarpView; recycled before a new one is loaded so only
     * one is held.
     */
    public Bitmap mBitmap;
    private OnReplaceFragment onReplaceFragment;	
    
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		
		Log.d("Lifecycle","OnAttach");
        // Every navigation in this fragment goes through this host callback, so a host without it
        // fails at attach time rather than on the first click.
        if (context instanceof OnReplaceFragment) {
        	onReplaceFragment = (OnReplaceFragment) context;
        } else {
            throw new ClassCastException(context.toString()
                    + " must implement OnReplaceFragment");
        }
	}

    public static WarpFragment newInstance(Parcelable[] uris, boolean startFromCamera) {
        final WarpFragment f = new WarpFragment();
        
        final Bundle args = new Bundle();
        args.putParcelableArray(INTENT_PARAM_URIS, uris);
        args.putBoolean("start_from_camera", startFromCamera);
        f.setArguments(args);

        return f;
    }	
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments must have been set, as newInstance does; getArguments returns null otherwise
        // and this line would throw.
        imgUris = getArguments().getParcelableArray(INTENT_PARAM_URIS);
        returnToCameraActivity = getArguments().getBoolean("start_from_camera", false);
    }	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.activity_warp, container, false);
        initViews(rootView);
        initData();
		// Relies on initData adding at least one entry: a non-null but empty URI array leaves the
		// list empty and get(0) throws.
		if (firstStart) {
			createAndConfigurePreview(originalFileNames.get(0));
			firstStart = false;
		}
		return rootView;		
	}
	
    public void onResume() {
        super.onResume();
        // Redraws now, and WaitTask redraws once more about one second later on the UI thread.
        warpView.invalidate();
        new WaitTask().execute();
    }     

    private void initViews(View rootView) {
        back = (ImageView) rootView.findViewById(R.id.activity_document_touch_back);
        next = (ImageView) rootView.findViewById(R.id.activity_document_touch_next);
        restore = (ImageView) rootView.findViewById(R.id.restore);
        grid = (ImageView) rootView.findViewById(R.id.grid);
        toolPull = (ImageView) rootView.findViewById(R.id.toolPull);
        toolPush = (ImageView) rootView.findViewById(R.id.toolPush);
        toolMove = (ImageView) rootView.findViewById(R.id.toolMove);
        toolEraser = (ImageView) rootView.findViewById(R.id.toolEraser);
        imgLockScreen = (ImageView) rootView.findViewById(R.id.imgLockScreen);
        bar = (ProgressBar) rootView.findViewById(R.id.activity_document_touch_bar);
        warpView = (WarpView) rootView.findViewById(R.id.warpView);

        restore.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                warpView.restore();                
            }
        });

        grid.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                warpView.toggleGrid();
            }
        });

        // Modes: 0 = pull, 1 = push, 2 = move, 3 = eraser
        toolPull.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tool click sets the WarpView mode and swaps all four icons so only the
                // chosen tool shows its "on" drawable.
                warpView.setMode(0);
                toolPull.setImageResource(R.drawable.tool_pull_on);
                toolPush.setImageResource(R.drawable.tool_push_off);
                toolMove.setImageResource(R.drawable.tool_move_off);
                toolEraser.setImageResource(R.drawable.tool_eraser_off);
            }
        });

        toolPush.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                warpView.setMode(1);
                toolPull.setImageResource(R.drawable.tool_pull_off);
                toolPush.setImageResource(R.drawable.tool_push_on);
                toolMove.setImageResource(R.drawable.tool_move_off);
                toolEraser.setImageResource(R.drawable.tool_eraser_off);
            }
        });

        toolMove.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                warpView.setMode(2);
                toolPull.setImageResource(R.drawable.tool_pull_off);
                toolPush.setImageResource(R.drawable.tool_push_off);
                toolMove.setImageResource(R.drawable.tool_move_on);
                toolEraser.setImageResource(R.drawable.tool_eraser_off);
            }
        });

        toolEraser.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                warpView.setMode(3);
                toolPull.setImageResource(R.drawable.tool_pull_off);
                toolPush.setImageResource(R.drawable.tool_push_off);
                toolMove.setImageResource(R.drawable.tool_move_off);
                toolEraser.setImageResource(R.drawable.tool_eraser_on);
            }
        });

        back.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Always returns to "camera", unlike onBackPressed, which checks
                // returnToCameraActivity.
                if (onReplaceFragment != null) {
                    onReplaceFragment.onReplace("camera", null , null , false, false); 
                }
            }
        });
        
        next.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new task per click, because an AsyncTask instance can run only once.
                new SaveTask().execute();
            }
        });
    }

    private Context self() {
        // getActivity returns null while the fragment is detached.
        return getActivity();
    }
    /**
     * Resolves the image URIs to file paths and remembers the first one;
     * without URIs the remembered path is restored.
     */
    private void initData() {
        // Clearing first keeps repeated onCreateView calls from adding duplicate paths.
        originalFileNames.clear();
        if (imgUris != null) {
            String[] filePathColumn = {
                MediaStore.Images.Media.DATA
            };
            for (Parcelable uri : imgUris) {
                Cursor cursor; 
                // Records who owns the cursor: a managedQuery cursor is left to the activity, and
                // only a ContentResolver cursor is closed below.
                boolean managed = true;

                try { 
                    // If managedQuery throws, the same query is retried through the
                    // ContentResolver, and that cursor is closed here after use.
                    cursor = getActivity().managedQuery((Uri)uri, filePathColumn, null, null, null);
                } catch (Exception e) {
                    managed = false;
                    cursor = getActivity().getContentResolver().query((Uri)uri, filePathColumn, null, null, null);
                } 

                // With no cursor, or one without the DATA column or a row, the URI's own path is
                // used as the file path.
                if (cursor != null && cursor.getColumnIndex(MediaStore.Images.Media.DATA) >= 0 && cursor.moveToFirst()) {
                    int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                    cursor.moveToFirst();
                    originalFileNames.add(cursor.getString(columnIndex));
                } else {
                    originalFileNames.add(((Uri)uri).getPath());
                }
                if (!managed && cursor != null) cursor.close();
            }
            
            // Saves the first path so that a later instance created without URIs can recover it in
            // the else branch.
            SharedPreferences settings = getActivity().getSharedPreferences("Warp", getActivity().MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();            
            editor.putString("originalFileNames", originalFileNames.get(0));
            editor.commit();
        } else {
            SharedPreferences settings = getActivity().getSharedPreferences("Warp", getActivity().MODE_PRIVATE);
            // Reads back the path stored by an earlier run that had URIs.
            originalFileNames.add(settings.getString("originalFileNames", ""));
        }
    }

    /**
     * Fragment has no back callback of its own, so the host must call this; it routes to "camera"
     * when started from the camera and to "home" otherwise.
     */
    public void onBackPressed() {
        if (returnToCameraActivity) {
            if (onReplaceFragment != null) {
                onReplaceFragment.onReplace("camera", null , null , false, false); 
            }
        } else {
            if (onReplaceFragment != null) {
                onReplaceFragment.onReplace("home", null , null , false, false); 
            }
        }
    }

    /**
     * Returns true when the show_ads resource is false; otherwise returns true if any of full
     * version, the "remove_ads" setting or a trial period holds.
     */
    public boolean IsAdsHidden() {
        if (!getResources().getBoolean(R.bool.show_ads)) {
            return true;
        }
        
        return isFullVersion() 
                || SettingsHelper.getBoolean(getActivity(), "remove_ads", false) 
                || MarketingHelper.isTrialPeriod(getActivity());
    }

    protected boolean isFullVersion() {
        // A full version is detected only by the package name containing "full".
        return getActivity().getPackageName().contains("full");
    }

    public int getProcImageViewHeight(){
        // Display height in pixels, used as the thumbnail size when the WarpView has not been laid
        // out yet.
        return getActivity().getWindowManager().getDefaultDisplay().getHeight();
    }

    public int getProcImageViewWidth(){
        // Display width in pixels, the matching fallback for the thumbnail width.
        return getActivity().getWindowManager().getDefaultDisplay().getWidth();
    }

    private void createAndConfigurePreview(String originalFileName) {
        try {
            // Frees the previous thumbnail's pixels before a new one replaces it.
            if ((mBitmap != null) && (!mBitmap.isRecycled())) {
                mBitmap.recycle();
            }
            // Width and height are 0 before layout, e.g. on the first onCreateView, so the
            // ternaries below fall back to the display size.
            int width = warpView.getWidth();
            int height = warpView.getHeight();
  
            mBitmap = Utils.getThumbnailFromPath(originalFileName, 
                    (width > 0) ? width : getProcImageViewWidth(), 
                    (height > 0) ? height : getProcImageViewHeight());

            warpView.setWarpBitmap(mBitmap);
        } catch (Exception e) {
            e.printStackTrace();
            // Errors are logged and reported under this tag, not rethrown, so the fragment keeps
            // running without a new preview bitmap.
            new ExceptionHandler(e, "CreateAndConfigurePreviewError");
        }
    } 

    /**
     * Sleeps one second off the UI thread, then redraws the WarpView on the UI thread if it
     * exists.
     */
    public class WaitTask extends AsyncTask<Void, Integer, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (warpView != null) {
                warpView.invalidate();
            }
        }
    } 
    
    public class SaveTask extends AsyncTask<Void, Integer, Void> {
        /**
         * The output path is computed when the task is constructed on the UI thread, before
         * onPreExecute, using the app's photo folder and a "jpg" extension.
         */
        String outputPath = Utils.getFullFileName(getActivity(),
                                                  getActivity().getString(R.string.photoFolder),
                                                  "jpg");

        @Override
        protected void onPreExecute() {
            // Shows the progress bar and the overlay image while saving.
            lockScreen();
        }

        @Override
        protected Void doInBackground(Void... params) {
            String path = originalFileNames.get(0);
            Bitmap bmp = null;

            try {
                // Decodes the original at full resolution, unlike the display-sized preview, and
                // hands it to the WarpView before the warp bitmap is read back.
                bmp = BitmapFactory.decodeFile(path);
                warpView.recalcAndDraw(bmp);
                try (OutputStream out = new FileOutputStream(outputPath)) {
                    // The format follows the output path's extension: ".png" gives PNG, anything
                    // else JPEG, both at quality 100.
                    if (outputPath.endsWith(".png")) {
                        warpView.getWarpBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
                    } else {
                        warpView.getWarpBitmap().compress(Bitmap.CompressFormat.JPEG, 100, out);
                    }
                    out.flush();
                }
                // Called only after the file has been written; an exception above skips this and
                // the recycle below.
                warpView.disposeBitmaps();

                if (bmp != null && !bmp.isRecycled()) {
                    bmp.recycle();
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                // A failed write ends in onCancelled: the screen stays instead of opening the
                // editor on a missing file.
                cancel(false);
            } catch (IOException e) {
                e.printStackTrace();
                // Cancelling makes AsyncTask call onCancelled instead of onPostExecute once
                // doInBackground returns.
                cancel(false);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            unlockScreen();

            List<Uri> tmpUris = new ArrayList<Uri>();
            // The saved file path is parsed as a Uri and opened in the editor.
            tmpUris.add(Uri.parse(outputPath));
            // Passes one saved file to "choose_processing" and keeps the camera flag so later
            // screens can return to the camera.
            onReplaceFragment.onReplace("choose_processing", null, tmpUris.toArray(new Uri[1]), returnToCameraActivity, false);
        }
        
        @Override
        protected void onCancelled() {
            unlockScreen();
            // Hides the progress overlay and reports the failure; the current screen and edits
            // stay in place.
            Toast.makeText(getActivity(), getString(R.string.failed_notification), Toast.LENGTH_SHORT).show();

            super.onCancelled();
        }
    }
    private void lockScreen() {
        // The progress bar and the overlay image are shown and hidden together; unlockScreen
        // reverses this on both the success and the cancel paths.
        bar.setVisibility(View.VISIBLE);
        imgLockScreen.setVisibility(View.VISIBLE);
    }

    private void unlockScreen() {
        // INVISIBLE rather than GONE keeps both views' layout space.
        bar.setVisibility(View.INVISIBLE);
        imgLockScreen.setVisibility(View.INVISIBLE);
    } 
}
