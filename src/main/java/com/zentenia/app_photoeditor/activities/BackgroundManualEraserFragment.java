/*
 * Shows an already processed image in a CutPastePhotoView in manual mode, lets the user change the
 * stroke width, and saves the edited bitmap before handing its URI to the host. The URIs from the
 * arguments are resolved to file paths in onCreateView, and the first one is shown at once. A save
 * click builds a RestoreColorTask and runs its three phases by hand: the pre-step on the main
 * thread, the write on the single-thread executor, then the post-step posted back through the
 * main-thread handler. Success moves the host on to "choose_processing" with the manual file; back
 * moves it to "background_eraser" with the earlier "erase" file.
 */
package com.zentenia.app_photoeditor.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.ixvoro.photo.app.cutpastephoto.R;
import com.zentenia.core.AllocationMemory;
import com.zentenia.core.Utils;
import com.zentenia.lib.ExceptionHandler;
import com.zentenia.lib.MarketingHelper;
import com.zentenia.views.CutPastePhotoView;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BackgroundManualEraserFragment extends Fragment {

    private boolean isFirstTime = true;
    private boolean returnToCameraActivity = false;
    private ImageView imgFullLockScreen;
    /**
     * Bitmap decoded for the preview; createAndConfigurePreview recycles it before decoding the
     * next one.
     */
    public Bitmap mBitmap;
    private ImageView btnBack;
    /**
     * A single worker thread, so saves queued here run one after another.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    private Handler handler = new Handler(Looper.getMainLooper());
    private SeekBar sbStrokeWidth;
    /**
     * Parallel lists with the same index: a path and whether that path came straight from the URI
     * (true) or from the media store (false).
     */
    public List<String> originalFileNames;
    private List<Boolean> originalFileTypes;

    public ImageView btnModeManual, btnModeCutPath, btnModeAuto;
    private CutPastePhotoView imageView;

    /**
     * Kept so a new save only starts when there is none yet or the last one has reached
     * onPostExecute.
     */
    private RestoreColorTask restoreTask;
    private ProgressDialog progressDialog;
    private View eraserTopBar;

    private static final String PACK_ALL_ID = "pack_all";
    public static final String REMOVE_ADS_PUCHASE_ID = "remove_ads";
    public static final String EXPORT_GIF_PUCHASE_ID = "export_gif";
    /**
     * Static and never assigned here, so rate() does nothing while it stays null.
     */
    private static MarketingHelper marketingHelper;
    public static final int BUY_DIALOG_CODE = 1;
    public static final String INTENT_PARAM_URIS = "uris";



    private Parcelable[] imgUris;

    private OnReplaceFragment onReplaceFragment;

    private boolean firstAdRecieved = false;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.d("Lifecycle", "OnAttach");
        try {
            // The host activity must implement OnReplaceFragment; any other context is rejected
            // here with a message naming it.
            onReplaceFragment = (OnReplaceFragment) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnReplaceFragment");
        }
    }

    /**
     * The argument keys written here must match the ones onCreate reads back.
     */
    public static BackgroundManualEraserFragment newInstance(Parcelable[] uris, boolean startFromCamera) {

        BackgroundManualEraserFragment fragment = new BackgroundManualEraserFragment();
        Bundle args = new Bundle();
        args.putParcelableArray(INTENT_PARAM_URIS, uris);
        args.putBoolean("start_from_camera", startFromCamera);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assumes the fragment was built through newInstance; without arguments getArguments()
        // returns null and this line throws.
        imgUris = getArguments().getParcelableArray(INTENT_PARAM_URIS);
        returnToCameraActivity = getArguments().getBoolean("start_from_camera", false);


    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_background_manual_eraser, container, false);
        imgFullLockScreen = (ImageView) view.findViewById(R.id.imgFullLockScreen);



        btnBack = (ImageView) view.findViewById(R.id.btnBack);
        sbStrokeWidth = (SeekBar) view.findViewById(R.id.sbStrokeWidth);
        imageView = (CutPastePhotoView) view.findViewById(R.id.eraser_image);
        // Manual mode is set before any bitmap is loaded into the view.
        imageView.setMode(CutPastePhotoView.MODE_MANUAL);
        sbStrokeWidth.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The raw seek bar progress is the stroke width, so the leftmost position gives a
                // width of 0.
                imageView.setStrokeWidth(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        btnBack.setOnClickListener(new View.OnClickListener() {
                                       @Override
                                       public void onClick(View v) {
                                           // Reloads the earlier "erase" file into the view, so
                                           // the preview goes back to its state before the manual
                                           // edits; the fragment stays open.
                                           createAndConfigurePreview(getOldProcessedFileName());
                                       }
                                   }

        );
        ((ImageView) view.findViewById(R.id.imgSaveHdr)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String newPath = getProcessedFileName();
                String oldPath = BackgroundEraserFragment.oldFilePath;
                // Needs the path left by BackgroundEraserFragment. A second tap while a save is
                // still running is ignored, because finished only becomes true in onPostExecute.
                if( oldPath != null && (restoreTask == null || restoreTask.isFinished())){
                    restoreTask  = new RestoreColorTask(oldPath, newPath);
                    // Called directly on the main thread because it shows the dialog and reads the
                    // view's bitmap. The AsyncTask is never executed, so its phases run only as
                    // called here.
                    restoreTask.onPreExecute();
                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            restoreTask.doInBackground();
                            // onPostExecute touches the UI, so it is posted back to the main
                            // thread after the write ends.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    restoreTask.onPostExecute(null);
                                }
                            });
                        }
                    });
                }
            }
        });
        originalFileNames = new ArrayList<>();
        originalFileTypes = new ArrayList<>();
        if (imgUris != null) {
            Cursor c;
            String[] projection = {MediaStore.Images.Media.DATA};
            // Each URI adds exactly one path and one flag, so both lists stay the same length.
            for (Parcelable uri : imgUris) {
                boolean managed = true;
                try {
                    // If managedQuery throws, the same query is retried directly through the
                    // ContentResolver, and that cursor is closed here after use.
                    c = getActivity().managedQuery((Uri) uri, projection, null, null, null);
                } catch (Exception e) {
                    managed = false;
                    c = getActivity().getContentResolver().query((Uri) uri, projection, null, null, null);
                }
                // A null cursor, or one without the DATA column or a row, means the URI could not
                // be resolved through the media store. Its path is used as is and the entry is
                // flagged true.
                if (c != null && c.getColumnIndex(MediaStore.Images.Media.DATA) >= 0 && c.moveToFirst()) {
                    // Safe to look up without a fallback, because the check above already found
                    // the DATA column.
                    int dataColumn = c
                            .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                    c.moveToFirst();
                    originalFileNames.add(c.getString(dataColumn));
                    originalFileTypes.add(false);
                }else{
                    originalFileNames.add(((Uri)uri).getPath());
                    originalFileTypes.add(true);
                }
                // Cursors from managedQuery are left to the activity; only the directly queried
                // one is closed.
                if (!managed && c != null) c.close();
            }
        }
        Log.d("steps", "BackgroundManualEraserActivity show: "+originalFileNames.get(0));
        createAndConfigurePreview(originalFileNames.get(0));
        Toast.makeText(getActivity(), "Adjust the contour line", Toast.LENGTH_LONG).show();
        return view;
    }

    @Override
    public void onDestroy() {
        // A save in hand still finishes; the worker thread ends after it.
        executor.shutdown();
        super.onDestroy();
    }

    /**
     * Errors are caught and passed to ExceptionHandler instead of being thrown, so a bad file
     * never crashes the screen.
     */
    private void createAndConfigurePreview(String fileName) {

        try {
            // Frees the previous preview's pixels before a new full-size decode.
            if (mBitmap != null && !mBitmap.isRecycled()) {
                mBitmap.recycle();
            }

            int imageViewWidth = imageView.getWidth();
            int imageViewheight = imageView.getHeight();
            // getWidth() and getHeight() are 0 before the view's first layout, so the display size
            // is used instead.
            if (imageViewWidth <= 0) {
                imageViewWidth = getProcImageViewWidth();
            }
            if (imageViewheight <= 0) {
                imageViewheight = getProcImageViewHeight();
            }
            mBitmap = BitmapFactory.decodeFile(fileName);
            if (mBitmap != null) {
                imageView.setImageBitmap(mBitmap);
                imageView.invalidate();
            }
        } catch (Exception e) {
            e.printStackTrace();
            new ExceptionHandler(e, "CreateAndConfigurePreviewError");
        }
    }

    public int getProcImageViewHeight() {
        // Returns the full display size, not the view's size; it is the fallback used before
        // layout.
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        return display.getHeight();
    }

    public int getProcImageViewWidth() {
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        return display.getWidth();
    }

    @Override
    public void onStart() {
        super.onStart();
        rate();
    }

    /**
     * showRate gets 10 after the rate condition is updated; any Throwable is logged and reported,
     * not thrown.
     */
    private void rate() {
        try {
            if (marketingHelper != null) {
                marketingHelper.updateRateCondition();
                marketingHelper.showRate(10);
            }
        } catch (Throwable t) {
            t.printStackTrace();
            new ExceptionHandler(t, "ShowRate");
        }
    }

    /**
     * Sends the host back to the "background_eraser" step with the earlier "erase" file as its
     * single URI.
     */
    public void onBackPressed(){
        List<Uri> uris = new ArrayList<Uri>();
        uris.add(Uri.parse(getOldProcessedFileName()));
        if (onReplaceFragment != null) {
            onReplaceFragment.onReplace("background_eraser",null,uris.toArray(new Uri[uris.size()]),true,false);
        }
    }
    /**
     * Built from the app's photo folder, "/erase_manual" and the extension string. With ".png"
     * this gives ".../erase_manual.png", which makes doInBackground write PNG.
     */
    public String getProcessedFileName() {
        String erasedFileName = "erase_manual";
        String filePath = Utils.getFolderPath(getActivity(), getActivity().getString(R.string.photoFolder)) + "/";

        return filePath + erasedFileName + getString(R.string.extension);

    }
    public String getOldProcessedFileName() {
        String erasedFileName = "erase";
        String filePath = Utils.getFolderPath(getActivity(), getActivity().getString(R.string.photoFolder)) + "/";

        return filePath + erasedFileName + getString(R.string.extension);

    }

    /**
     * The fragment calls its phases in order by hand: onPreExecute, doInBackground on the
     * executor, then onPostExecute on the main thread.
     */
    public class RestoreColorTask extends AsyncTask<Void, Integer, Void> {
        private String oldPath, newPath;

        private boolean finished = false;
        private boolean failed = false;
        /**
         * Hides the fragment's field of the same name; it holds the bitmap taken from the view on
         * the main thread before the background write.
         */
        private Bitmap mBitmap;

        public RestoreColorTask(String oldPath, String newPath) {
            this.oldPath = oldPath;
            this.newPath = newPath;

        }

        @Override
        protected void onPreExecute() {
            progressDialog = ProgressDialog.show(getActivity(), "", "please wait...", true, false);
            mBitmap =imageView.getImageBitmap();
        }

        @Override
        protected Void doInBackground(Void... arg0) {

            // try-with-resources closes the stream whether the write succeeds or fails.
            try (OutputStream out = new FileOutputStream(newPath)) {
                // The format follows the target extension: ".png" gives lossless PNG, anything
                // else JPEG, both at quality 100.
                if (newPath.endsWith(".png"))
                    mBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                else
                    mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                if(oldPath != null) {
                    // Gets both paths once the edited bitmap has been compressed into the new
                    // file.
                    AllocationMemory.restoreColor(oldPath, newPath);
                }

                out.flush();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                failed = true;
            } catch (IOException e) {
                e.printStackTrace();
                failed = true;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void arg) {
            // Set before anything else, so a later tap can start a new save even after a failure.
            finished = true;
            progressDialog.dismiss();
            Log.d("steps", "BackgroundManualEraserActivity step: "+newPath);
            // A failed write is reported and the screen stays, so no missing file is handed on.
            if (failed) {
                Toast.makeText(getActivity(), getString(R.string.failed_notification), Toast.LENGTH_SHORT).show();
                return;
            }
            if (onReplaceFragment != null) {
                List<Uri> uris = new ArrayList<Uri>();
                // On success the new file's URI is the only one handed to the "choose_processing"
                // step.
                uris.add(Uri.parse(newPath));
                onReplaceFragment.onReplace("choose_processing",null,uris.toArray(new Uri[uris.size()]),true,false);
            }
        }

        public boolean isFinished() {
            return finished;
        }
    }
}
