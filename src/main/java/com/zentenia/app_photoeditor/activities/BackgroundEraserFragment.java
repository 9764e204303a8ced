/*
 * Shows the first of the images it is given in a CutPastePhotoView for contour cutting, saves the
 * edited bitmap to a fixed file in the app's photo folder, and hands that file to the manual
 * eraser screen through the host's onReplace. newInstance stores the Uris in the arguments,
 * onCreate reads them, and onCreateView resolves them to file paths before showing the first one.
 * The host must implement OnReplaceFragment, which onAttach enforces. Back returns to
 * choose_processing with the same Uris, or to the camera when there are none.
 */
package com.zentenia.app_photoeditor.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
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

public class BackgroundEraserFragment extends Fragment {
    private ImageView btnBack;
    private OnReplaceFragment onReplaceFragment;

    private CutPastePhotoView imageView;

    /**
     * Taken from the arguments in onCreate; null when the fragment was built with no Uris.
     */
    private Parcelable[] imgUris;
    /**
     * Bitmap currently shown; it is recycled before the next file is decoded.
     */
    public Bitmap mBitmap;
    private SeekBar sbStrokeWidth;
    private View eraserTopBar;
    private ImageView imgFullLockScreen;
    private boolean firstAdRecieved = false;
    private boolean isFirstTime = true;

    public static final String INTENT_PARAM_URIS = "uris";
    public static final int BUY_DIALOG_CODE = 1;
    public static final String REMOVE_ADS_PUCHASE_ID = "remove_ads";
    public static final String EXPORT_GIF_PUCHASE_ID = "export_gif";
    private static final String PACK_ALL_ID = "pack_all";

    private ProgressDialog progressDialog;
    private static MarketingHelper marketingHelper;

    /**
     * Path of the first image. The field is static, so it is shared by every instance, and the
     * back button reloads it.
     */
    public static String oldFilePath;
    /**
     * Parallel to originalFileTypes by index: the resolved path for each Uri.
     */
    public List<String> originalFileNames;
    /**
     * True when the path came from the Uri itself, false when it came from the media store's DATA
     * column.
     */
    private List<Boolean> originalFileTypes;
    /**
     * Filled from the start_from_camera argument.
     */
    private boolean returnToCameraActivity = false;

    public ImageView btnModeAuto;
    public ImageView btnModeCutPath;
    public ImageView btnModeManual;

    @Override
    public void onAttach(Context context){
        super.onAttach(context);
        Log.d("Lifecycle", "OnAttach");
        if (context instanceof OnReplaceFragment) {
            onReplaceFragment = (OnReplaceFragment) context;
        } else {
            throw new ClassCastException(context.toString() + " must implement OnReplaceFragment");
        }
        // The hint toast appears on every attach.
        Toast.makeText(context, "Circle the contour line to cut", Toast.LENGTH_SHORT).show();
    }

    /**
     * Arguments, rather than fields, carry the Uris and the camera flag so they survive fragment
     * recreation.
     */
    public static BackgroundEraserFragment newInstance(Parcelable[] imgUris, boolean startFromCamera) {
        BackgroundEraserFragment fragment = new BackgroundEraserFragment();
        Bundle args = new Bundle();
        args.putParcelableArray(INTENT_PARAM_URIS, imgUris);
        args.putBoolean("start_from_camera",startFromCamera);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assumes creation through newInstance; getArguments would otherwise be null.
        imgUris = getArguments().getParcelableArray(INTENT_PARAM_URIS);
        returnToCameraActivity = getArguments().getBoolean("start_from_camera",false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View screenView = inflater.inflate(R.layout.activity_background_eraser, container, false);

        imgFullLockScreen = (ImageView) screenView.findViewById(R.id.imgFullLockScreen);

        btnBack = (ImageView) screenView.findViewById(R.id.btnBack);
        imageView = (CutPastePhotoView) screenView.findViewById(R.id.eraser_image);

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reloads the original file into the view, replacing the edited bitmap on screen.
                if (oldFilePath != null)
                    createAndConfigurePreview(oldFilePath);
            }
        });

        ImageView buttonSave = (ImageView) screenView.findViewById(R.id.imgSaveHdr);

        buttonSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The name is fixed, so each save overwrites the previous erase file.
                String fileName = getProcessedFileName();
                try (OutputStream fOut = new FileOutputStream(fileName)) {
                    // Format follows the extension resource: ".png" gives PNG, anything else JPEG.
                    // Quality 100 matters only for JPEG.
                    if (fileName.endsWith(".png")) {
                        imageView.getImageBitmap().compress(Bitmap.CompressFormat.PNG, 100, fOut);
                    } else {
                        imageView.getImageBitmap().compress(Bitmap.CompressFormat.JPEG, 100, fOut);
                    }
                    fOut.flush();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    // A failed save is reported and the screen stays, so the next step never
                    // gets a missing or stale file.
                    Toast.makeText(getActivity(), getString(R.string.failed_notification), Toast.LENGTH_SHORT).show();
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                    Toast.makeText(getActivity(), getString(R.string.failed_notification), Toast.LENGTH_SHORT).show();
                    return;
                }
                Log.d("steps", "BackgroundEraserActivity step: " + fileName);
                if (onReplaceFragment != null) {
                    List<Uri> uris = new ArrayList<>();
                    // Parsing a plain path gives a Uri with no scheme whose path is the file path.
                    // The manual eraser gets a single-element array with startFromCamera set to
                    // true.
                    Uri uri = Uri.parse(fileName);
                    uris.add(uri);
                    onReplaceFragment.onReplace("background_manual_eraser", null, uris.toArray(new Uri[1]), true, false);
                }
            }
        });

        originalFileNames = new ArrayList<String>();
        originalFileTypes = new ArrayList<Boolean>();

        if (imgUris != null) {
            // Each Uri is resolved to a file path through the DATA column. If managedQuery throws,
            // a direct ContentResolver query is tried. A cursor that gives no path falls back to
            // the Uri's own path, recorded with type true.
            String[] projection = new String[] { MediaStore.Images.Media.DATA };
            for (Parcelable imgUri: imgUris) {
                Cursor cursor = null;
                boolean managed = true;
                try {
                    cursor = getActivity().managedQuery((Uri) imgUri, projection, null, null, null);
                } catch (Exception e) {
                    managed = false;
                    cursor = getActivity().getContentResolver().query((Uri) imgUri, projection, null, null, null);
                }
                // A cursor without the DATA column or without a row counts as no cursor.
                if (cursor != null && cursor.getColumnIndex(MediaStore.Images.Media.DATA) >= 0 && cursor.moveToFirst()) {
                    int column = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                    cursor.moveToFirst();
                    originalFileNames.add(cursor.getString(column));
                    originalFileTypes.add(false);
                } else {
                    originalFileNames.add(((Uri) imgUri).getPath());
                    originalFileTypes.add(true);
                }
                // The resolver's own cursor is closed here; the managed one is the activity's.
                if (!managed && cursor != null) cursor.close();
            }
        }

        // The first resolved path is shown and kept for the back button.
        oldFilePath = originalFileNames.get(0);
        Log.d("steps", "BackgroundEraserActivity show: " + originalFileNames.get(0));
        createAndConfigurePreview(originalFileNames.get(0));

        return screenView;
    }

    private void createAndConfigurePreview(String fileName) {
        try {
            if (mBitmap != null && !mBitmap.isRecycled()) mBitmap.recycle();

            // A view that has not been laid out reports 0, so the display size is used instead.
            int imageWidth = imageView.getWidth();
            int imageHeight = imageView.getHeight();

            if (imageWidth <= 0)
                imageWidth = getProcImageViewWidth();
            if (imageHeight <= 0)
                imageHeight = getProcImageViewHeight();

            // decodeFile returns null for a missing or undecodable file; in that case the view is
            // not given a new bitmap.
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
        return getActivity().getWindowManager().getDefaultDisplay().getHeight();
    }

    public int getProcImageViewWidth() {
        return getActivity().getWindowManager().getDefaultDisplay().getWidth();
    }

    /**
     * Called by the host's onBackPressed while this is the top screen.
     */
    public void onBackPressed() {
        if (imgUris != null && onReplaceFragment != null) {
            onReplaceFragment.onReplace("choose_processing", null, imgUris, true, false);
        } else if (imgUris == null && onReplaceFragment != null){
            onReplaceFragment.onReplace("camera", null, null, false, false);
        }
    }

    /**
     * Built from the photo folder, the base name erase and the extension resource; for example,
     * with ".png" the result is the folder path followed by "/erase.png".
     */
    public String getProcessedFileName() {
        String photoFolderPath = Utils.getFolderPath(getActivity(), getActivity().getString(R.string.photoFolder)) + "/";
        String fileName = photoFolderPath + "erase";
        String extension = this.getString(R.string.extension);
        return fileName + extension;
    }

    /**
     * Same folder and extension as getProcessedFileName, with the base name photo.
     */
    public String getOldProcessedFileName() {
        String photoFolderPath = Utils.getFolderPath(getActivity(), getActivity().getString(R.string.photoFolder)) + "/";
        String fileName = photoFolderPath + "photo";
        String extension = this.getString(R.string.extension);
        return fileName + extension;
    }
}
