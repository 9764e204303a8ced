/*
 * Hosts the photo-editing screen. It resolves the image URIs from its arguments to file paths,
 * shows them in a zoomable overlay view and connects the PanelManager's panels to services from
 * ServicesManager. Each edit runs as an ImageProcessing job whose JSON preset list comes from
 * createJSONPreset: the chosen filter, service presets, the two ProcessOrder queues and filters
 * named in resources. A render first runs at 300x225 into the smalltemp files, then processImage2
 * renders at preview size into the temp files and shows the result; a newer request cancels the
 * running job and waits as nextProcessing. Save and share repeat the preset at full size through
 * saveHDImage and then pass the file to the MediaStore or a send intent. The host context must
 * implement OnReplaceFragment, which the fragment calls to navigate away, pick photos and request
 * interstitials.
 */
package com.zentenia.app_photoeditor.activities;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.aviary.android.feather.library.services.drag.DragView;
import com.aviary.android.feather.library.utils.BitmapUtils;
import com.ixvoro.photo.app.cutpastephoto.R;
import com.unity3d.ads.IUnityAdsShowListener;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.UnityAdsShowOptions;
import com.zentenia.app_photoeditor.BuyActivity;
import com.zentenia.app_photoeditor.ProcessOrder;
import com.zentenia.camera.AppSettings;
import com.zentenia.core.ActionCallback;
import com.zentenia.core.Filter;
import com.zentenia.core.ImageProcessing;
import com.zentenia.core.Preset;
import com.zentenia.core.Presets;
import com.zentenia.core.ProcessingCallback;
import com.zentenia.core.Utils;
import com.zentenia.core.filters.BlendFilter;
import com.zentenia.core.filters.CropFilter;
import com.zentenia.core.filters.FlipRotateFilter;
import com.zentenia.core.filters.FocusFilter;
import com.zentenia.core.filters.PerspectiveTransformFilter;
import com.zentenia.gallery.ImageLoadTask;
import com.zentenia.gallery.ImageLoader;
import com.zentenia.lib.ExceptionHandler;
import com.zentenia.lib.MarketingHelper;
import com.zentenia.lib.SettingsHelper;
import com.zentenia.panels.ButtonPanel;
import com.zentenia.panels.HDRPanel;
import com.zentenia.panels.IPanel;
import com.zentenia.panels.LauncherItemView;
import com.zentenia.panels.LauncherPanel;
import com.zentenia.panels.PanelManager;
import com.zentenia.panels.SliderPanel;
import com.zentenia.panels.fragment.grid.GridPagerPanel;
import com.zentenia.panels.okcancel.IOkCancel;
import com.zentenia.panels.okcancel.IOkCancelListener;
import com.zentenia.panels.okcancel.SlidersBarsPanel;
import com.zentenia.service.BackgroundService;
import com.zentenia.service.CombinePhotosService;
import com.zentenia.service.base.IService;
import com.zentenia.service.base.ServicesManager;
import com.zentenia.sticker.CropImageView;
import com.zentenia.sticker.DragControllerService;
import com.zentenia.sticker.DrawableHighlightView;
import com.zentenia.sticker.DropTarget;
import com.zentenia.sticker.FocusImageView;
import com.zentenia.sticker.ImageViewDrawableOverlay;
import com.zentenia.util.RateUs;
import com.zentenia.util.TypefaceManager;
import com.zentenia.views.FaceInHoleView;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * As a drop-target listener it accepts drags only from itself. As an image-load listener only
 * onBitmapReady does work: it forwards the path to the first BackgroundService found.
 */
public class ChooseProcessingFragment extends Fragment implements DropTarget.DropTargetListener, ImageLoadTask.OnCompleteListener {
    private View root;
    protected int layoutID;
    /**
     * Dismissed and cleared when an HD save succeeds or fails, and again in onDestroy;
     * onCreateView resets it to null for each new view.
     */
    private ProgressDialog saveProgressBar;
    /**
     * Assigned from R.id.image_overlay in onCreateView and cast to ImageViewDrawableOverlay
     * wherever sticker highlight views are read or removed, so those handlers assume the view has
     * already been created.
     */
    public ImageViewTouch mImageView;
    /**
     * Read from the argument bundle in onCreate and resolved to file paths in onCreateView, one
     * path per URI in the same order.
     */
    public Parcelable[] imgUris;

    public static Class returnToCameraClass = null;
    public static final String INTENT_PARAM_URIS = "uris";
    public static final String INTENT_PARAM_POINTS = "points";
    public static final String INTENT_PARAM_NEW_IMAGE = "newImage";
    public static final String INTENT_PARAM_RETURN = "return";
    public static final String INTENT_PARAM_ANGLE = "angle";
    public static final String INTENT_PARAM_START_FROM_MARKIMAGE_ACTIVITY = "start_markimage_activity";
    public static final String INTENT_PARAM_START_FROM_CAMERA = "start_from_camera";
    public static final String INTENT_PARAM_START_FROM_WARP_ACTIVITY = "start_warp_activity";

    /**
     * Request code shared by both showBuyDialog variants when they start BuyActivity for a result.
     */
    public static final int BUY_DIALOG_CODE = 1;
    private static final String PACK_ALL_ID = "pack_all";
    public static final String REMOVE_ADS_PUCHASE_ID = "remove_ads";

    private static final Integer procIds[] = null;
    /**
     * Paths of the images being edited, kept index-aligned with originalFileTypes. Element 0 is
     * the main image: previews, revert and the combine step read it, and combining writes its
     * result back over it. Several methods rebuild both lists and drop paths whose files no longer
     * exist.
     */
    public List<String> originalFileNames;
    /**
     * true marks a path taken straight from the URI because no media cursor supplied one;
     * deleteOriginalFiles deletes only entries flagged true.
     */
    private List<Boolean> originalFileTypes;
    List<String> processedPathes;

    /**
     * Path of the last full-size output, written in saveHDImage's onSuccess after the file has
     * been added to the gallery.
     */
    private String lastHDFileName;
    /**
     * When non-null, saveHDImage's onSuccess runs this callback once instead of the one passed to
     * saveHDImage, then sets it back to null.
     */
    private ActionCallback<String> lastOnSuccessCallback;
    /**
     * Set only when showCustomToast shows a filter-name string. hideCustomToast fades the text out
     * only while this is true, and processImage2's onStart starts the one-pixel progress only
     * while it is false.
     */
    private boolean toastVisible;
    /**
     * false after onCreateView; set to true each time a processImage2 run succeeds after the first
     * render.
     */
    public boolean faceInHoleProcessedFileReady;

    /**
     * Static, so each new view replaces the helper built for the previous one in onCreateView;
     * rate and onCreateDialog skip their work while it is null.
     */
    private static MarketingHelper marketingHelper;
    /**
     * The attached context, stored by onAttach. Every navigation, interstitial and photo-selection
     * request goes through it after a null check.
     */
    private OnReplaceFragment onReplaceFragment;

    private boolean firstAdRecieved = false;
    private boolean returnToWarpActivity = false;
    /**
     * Read from the start-from-camera argument. It picks camera over home when leaving, and it
     * gates deleting the originals in deleteOriginalFiles.
     */
    private boolean returnToCameraActivity = false;
    /**
     * When true, onCreateView backs up the first original to .temp_original.jpg so that revert can
     * restore it.
     */
    private boolean newImage = false;
    public Bitmap mBitmap;
    private Bitmap mBlurBitmap;
    /**
     * Path of the last preview result from processImage2. The show-original button returns to it
     * on release, and the share and save handlers copy it into tempFileName.
     */
    private String resultFileName;

    /**
     * Cleared by showPromo, so the promo and video-interstitial logic runs only on the first
     * onStart of this instance.
     */
    private boolean isFirstTime = true;
    /**
     * After each share or save request it holds the latest resultFileName; the share paths set it
     * to null when there is no result yet.
     */
    private String tempFileName = "";
    /**
     * Name of a processing preset placed first in the JSON preset list when not empty. It is
     * filled from the choosed_filter_preset string after the first render and emptied after every
     * later successful render.
     */
    private String choosedFilterPreset = "";

    /**
     * true from the start of processImage until its 300x225 job succeeds or fails.
     */
    public boolean processPreview = false;

    /**
     * Mutable ARGB_8888 copy of the displayed bitmap, which mCanvas draws on;
     * createAndConfigurePreview and onPreviewChanged replace it.
     */
    public Bitmap mPreview;

    /**
     * Empty until the first combineImages call stores the second original's path here, so later
     * calls blend that same image again after the list has shrunk.
     */
    private String combineImagePath = "";

    /**
     * Notified by processImage2's onStart, onSuccess, onFail and onCancelled; the 300x225 stage in
     * processImage does not call it.
     */
    private ProcessingCallback processImageCallback;

    public void setOnProcessingCallback(ProcessingCallback callback) {
        processImageCallback = callback;
    }

    public void setOnCompleteListener(ImageLoadTask.OnCompleteListener listener) {
        onCompleteListener = listener;
    }

    private ImageLoadTask.OnCompleteListener onCompleteListener;

    /**
     * Ordered sticker and flip/rotate steps. createJSONPreset inserts processOrder's steps right
     * after the high-priority service presets and processOrderHigh's steps after the low-priority
     * ones; revert replaces both with empty orders.
     */
    public ProcessOrder processOrder = new ProcessOrder();
    public ProcessOrder processOrderHigh = new ProcessOrder();

    @Override
    public void onResume() {
        // Drops paths whose files were removed while the fragment was paused. With none left there
        // is nothing to show, so it navigates to the camera when the screen was opened from it and
        // home otherwise.
        List<String> existingFileNames = new ArrayList<String>();
        List<Boolean> existingFileTypes = new ArrayList<Boolean>();
        // Each type flag is kept or dropped with its path, so the two lists stay in step.
        for (int i = 0; i < originalFileNames.size(); i++) {
            String s = originalFileNames.get(i);
            if (s != null && new File(s).exists()) {
                existingFileNames.add(s);
                existingFileTypes.add(originalFileTypes.get(i));
            }
        }

        originalFileNames = existingFileNames;
        originalFileTypes = existingFileTypes;

        if (originalFileNames.size() == 0) {
            if (returnToCameraActivity) {
                if (onReplaceFragment != null) {
                    onReplaceFragment.onReplace("camera", null, null,false,false);
                }
            } else {
                if (onReplaceFragment != null) {
                    onReplaceFragment.onReplace("home", null, null,false,false);
                }
            }
        }

        super.onResume();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        Log.d("Lifecycle", "OnAttach");

        // Fails at attach time because navigation, interstitials and photo selection all depend on
        // this interface.
        if (!(context instanceof OnReplaceFragment)) {
            throw new ClassCastException(context.toString()
                    + " must implement OnReplaceFragment");
        }

        onReplaceFragment = (OnReplaceFragment) context;
    }

    private final boolean new_values = false;
    protected int orientation;
    public FaceInHoleView faceInHole;
    private ImageView imgLockScreen;

    /**
     * imgUris must be non-null with at least one element, because element 0 is logged here. The
     * values travel in the argument bundle, so onCreate can read them again when the fragment is
     * recreated.
     */
    public static ChooseProcessingFragment newInstance(Parcelable[] imgUris, boolean fromCamera, boolean newImage) {
        ChooseProcessingFragment fragment = new ChooseProcessingFragment();
        Bundle args = new Bundle();

        args.putParcelableArray(INTENT_PARAM_URIS, imgUris);
        args.putBoolean(INTENT_PARAM_START_FROM_CAMERA, fromCamera);
        args.putBoolean(INTENT_PARAM_NEW_IMAGE, newImage);
        fragment.setArguments(args);

        Log.d("pathes", "imgUris newInstance = " + imgUris[0]);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getArguments() must be non-null, so the fragment has to be built through newInstance;
        // missing flags default to false.
        imgUris = getArguments().getParcelableArray(INTENT_PARAM_URIS);
        returnToCameraActivity = getArguments().getBoolean(INTENT_PARAM_START_FROM_CAMERA, false);
        newImage = getArguments().getBoolean(INTENT_PARAM_NEW_IMAGE, false);
    }

    private boolean sliderLocked = false;
    private boolean showBuyDialogFromSavePhoto = false;
    private LinearLayout shareMenu;
    private View topPanel;
    DrawableHighlightView hvRestoreOriginal = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        if (null != wm) {
            orientation = wm.getDefaultDisplay().getOrientation();
            // Every rotation, and the default, selects the same portrait layout; the only lasting
            // effect is the value stored in orientation.
            switch (orientation) {
                case Surface.ROTATION_0:
                    layoutID = R.layout.choose_processing_portrait;
                    break;
                case Surface.ROTATION_90:
                    layoutID = R.layout.choose_processing_portrait;
                    break;
                case Surface.ROTATION_180:
                    layoutID = R.layout.choose_processing_portrait;
                    break;
                case Surface.ROTATION_270:
                    layoutID = R.layout.choose_processing_portrait;
                    break;
                default:
                    layoutID = R.layout.choose_processing_portrait;
                    break;
            }
        }
        root = inflater.inflate(layoutID, container, false);

        System.gc();

        // Resets per-view state, so a recreated view starts with no HD output and no saved
        // selection.
        faceInHoleProcessedFileReady = false;
        lastSavedSelection = -1;
        lastHDFileName = null;
        saveProgressBar = null;

        // cameraPreset stays null when there are no camera presets or loading them throws; every
        // later read checks for null.
        try {
            cameraPreset = Presets.getPresets(getActivity()).getCameraPresets()[0];
        } catch (Exception ex) {
        }

        Presets presets = Presets.getPresets(getActivity());
        processingPresets = presets.getProcessingPresets();

        // New lists each time the view is created, filled below in the same order as imgUris.
        originalFileNames = new ArrayList<String>();
        originalFileTypes = new ArrayList<>();

        if (imgUris != null) {
            // Each URI is resolved to a file path. A cursor gives the DATA column and type false.
            // No path from a cursor falls back to the URI path and type true, and only type-true
            // files are candidates for deletion in deleteOriginalFiles.
            final String[] projection = {MediaStore.Images.Media.DATA};
            Cursor cursor;
            for (Parcelable imgUri : imgUris) {
                // Tracks which query produced the cursor, so that only the content-resolver
                // fallback cursor is closed after reading.
                boolean managed = true;
                try {
                    // managedQuery can throw. In that case the same projection is queried through
                    // the content resolver, and that cursor is closed here after use.
                    cursor = getActivity().managedQuery((Uri) imgUri, projection, null, null, null);
                } catch (Exception e) {
                    managed = false;
                    cursor = getActivity().getContentResolver().query((Uri)imgUri, projection, null, null, null);
                }
                // A cursor without the DATA column or without a row counts as no cursor.
                if (cursor != null && cursor.getColumnIndex(MediaStore.Images.Media.DATA) >= 0 && cursor.moveToFirst()) {
                    // Path resolved through the content resolver
                    int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                    cursor.moveToFirst();
                    originalFileNames.add(cursor.getString(column_index));
                    originalFileTypes.add(false);
                } else {
                    // No cursor: fall back to the URI path
                    originalFileNames.add(((Uri)imgUri).getPath());
                    originalFileTypes.add(true);
                }
                if (!managed && cursor != null) cursor.close();
            }
        }
        // copyFile logs the error and returns false if the backup fails, so revert then copies
        // from a missing file.
        if (newImage) {
            String oldFileName = Utils.getFolderPath(getActivity(), getActivity().getString(R.string.photoFolder)) + "/" + ".temp_original" + ".jpg";
            copyFile(originalFileNames.get(0), oldFileName);
        }

        edDummyText = (EditText)root.findViewById(R.id.edDummyText);
        edDummyText.setFocusable(true);

        imgRevert = (ImageView) root.findViewById(R.id.imgRevert);
        // Restores the starting state. Services are cleared, the backup is copied back over the
        // first original, the crop and focus filters and both process orders are reset, overlays
        // are removed and each panel restores itself before the preview is rebuilt.
        imgRevert.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ServicesManager.clearServices();
                final String oldFileName = Utils.getFolderPath(getActivity(), getActivity().getString(R.string.photoFolder)) + "/" + ".temp_original" + ".jpg";
                copyFile(oldFileName, originalFileNames.get(0));

                cropFilter = null;
                focusFilter = null;

                processOrder = new ProcessOrder();
                processOrderHigh = new ProcessOrder();

                ((ImageViewDrawableOverlay) mImageView).clearOverlays();
                for (int i = 0; i < manager.panels.size(); i++) {
                    IPanel panel = manager.panels.get(i);
                    panel.restoreOriginal();
                }

                // Closes the open OK/Cancel or alpha-slider panel. Each check reads the current
                // panel again after the previous upLevel, so the six checks can leave up to six
                // levels one after another.
                if (manager.getCurrPanel().getPanelType().equals("ok_cancel_panel") && manager.getCurrPanel().getPanelName().equals("OKCancel")) {
                    manager.upLevel();
                }
                if (manager.getCurrPanel().getPanelType().equals("ok_cancel_panel") && manager.getCurrPanel().getPanelName().equals("LockedOKCancel")) {
                    manager.upLevel();
                }
                if (manager.getCurrPanel().getPanelType().equals("ok_cancel_panel") && manager.getCurrPanel().getPanelName().equals("OKCancelBars")) {
                    manager.upLevel();
                }
                if (manager.getCurrPanel().getPanelType().equals("ok_cancel_panel") && manager.getCurrPanel().getPanelName().equals("OKCancelFaceInHole")) {
                    manager.upLevel();
                }
                if (manager.getCurrPanel().getPanelType().equals("slider_panel")&& manager.getCurrPanel().getPanelName().equals("Effect_Alpha")) {
                    manager.upLevel();
                }
                if (manager.getCurrPanel().getPanelType().equals("slider_panel")&& manager.getCurrPanel().getPanelName().equals("Modes_Alpha")) {
                    manager.upLevel();
                }

                // Rebuilds the preview from the restored original; processSmallImage first
                // regenerates the temp inputs unless imagePrepared is already true.
                processSmallImage();
            }
        });

        imgShowOriginal = (ImageView) root.findViewById(R.id.imgShowOriginal);
        processedPathes = null;
        // Press-and-hold comparison. On press the first sticker highlight view is detached and the
        // original is shown; on release the last result is shown and the sticker is attached
        // again. Returning true keeps the gesture, so the release event arrives here.
        imgShowOriginal.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    imgShowOriginal.setImageDrawable(getResources().getDrawable(R.drawable.original_on));
                    hvRestoreOriginal = ((ImageViewDrawableOverlay) mImageView).getHighlightViewAt(0);
                    if (hvRestoreOriginal != null) {
                        ((ImageViewDrawableOverlay) mImageView).removeAndReturnHightlightView(hvRestoreOriginal);
                    }
                    // Shows the first original without resetting the view's zoom, so the
                    // comparison keeps the current framing.
                    createAndConfigurePreview(originalFileNames.get(0), false);
                }
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    imgShowOriginal.setImageDrawable(getResources().getDrawable(R.drawable.original_off));
                    createAndConfigurePreview(resultFileName, false);
                    if (hvRestoreOriginal != null) {
                        ((ImageViewDrawableOverlay) mImageView).addHighlightView(hvRestoreOriginal);
                    }
                }
                return true;
            }
        });

        topPanel = root.findViewById(R.id.proc_header);
        manager = (PanelManager) root.findViewById(R.id.categoryPanel);

        // A store bool resource that exists and is true unlocks every panel; a missing resource
        // reads as false. After that, product IDs stored through setProductIds unlock their own
        // panels.
        if (isSamsungStoreVersion()) {
            manager.unlockAll();
            Log.d("unlock", "samsung version: unlockAll()");
        }
        if (isAmazonStoreVersion()) {
            manager.unlockAll();
            Log.d("unlock", "amazon version: unlockAll()");
        }

        List<String> purchasedPackages = getProductIds();
        for (int i = 0; i < purchasedPackages.size(); i++) {
            manager.unlockByProductId(purchasedPackages.get(i));
        }

        mImageView = (ImageViewDrawableOverlay) root.findViewById(R.id.image_overlay);
        mImageView.setDoubleTapEnabled(false);

        dragLayer = root.findViewById(R.id.dragLayer);
        faceInHole = (FaceInHoleView) root.findViewById(R.id.faceInHole);

        mCropImageView = (CropImageView) root.findViewById(R.id.crop_image);
        mFocusImageView = (FocusImageView) root.findViewById(R.id.focus_image);
        backgroundImage = (ImageView) root.findViewById(R.id.backgroundImage);

        // The first original is shown at once, before any processing result exists, with the view
        // reset.
        createAndConfigurePreview(originalFileNames.get(0), true);

        mCropImageView.setDoubleTapEnabled(false);
        mCropImageView.setScaleEnabled(false);
        mCropImageView.setScrollEnabled(false);
        mCropImageView.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);

        mFocusImageView.setDoubleTapEnabled(false);
        mFocusImageView.setScaleEnabled(false);
        mFocusImageView.setScrollEnabled(false);
        mFocusImageView.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);

        // The crop, focus and face-in-hole views start hidden, which leaves the overlay view and
        // the drag layer visible.
        disableFocus();
        disableCrop();
        disableFaceInHole();

        ((ImageViewDrawableOverlay) mImageView).setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
        ((ImageViewDrawableOverlay) mImageView).setForceSingleSelection(false);
        ((ImageViewDrawableOverlay) mImageView).setDropTargetListener(this);
        ((ImageViewDrawableOverlay) mImageView).setScaleWithContent(true);

        // Wires each panel by name and action. The launcher panel gets grid and toast handling,
        // OkCancel panels forward every event to the current service, and other panels with a
        // non-slider, non-empty action are bound to the service that ServicesManager returns for
        // their action and group.
        for (int i = 0; i < manager.panels.size(); i++) {
            final IPanel panel = manager.panels.get(i);

            String panelName = panel.getPanelName();
            panel.getPanelType();

            if (panelName.equals("launcherPanel")) {
                LauncherPanel panelLauncher = (LauncherPanel) panel;
                panelLauncher.setOnLaunchPanelListener(new LauncherPanel.OnLaunchPanelListener() {

                    @Override
                    public void onLaunchPanelSelected(String name) {
                        try {
                            ButtonPanel panel = (ButtonPanel)manager.getPanel(name);
                            // The grid stays open only when the launched panel is a GridPager
                            // panel with exactly one item. Any exception during the check, such as
                            // a panel that is not a ButtonPanel, hides the grid.
                            if (panel.getPanelInfo().getWithFragment() == null || panel.getPanelInfo() == null || !panel.getPanelInfo().getWithFragment().equals("GridPager") || panel.getItems().size() != 1) {
                                hideGrid();
                            }
                        }
                        catch (Exception e) {
                            hideGrid();
                        }
                        showCustomToast(name);
                    }

                });
            } else {
                Log.d("PANEL", "ACTION=" + panel.getAction() + "   GROUP=" + panel.getActionGroup());

                if (panel.getAction().equals("OkCancel")) {
                    IOkCancel panelOkCancel = (IOkCancel) panel;
                    panelOkCancel.setListener(new IOkCancelListener() {
                        @Override
                        public void onStop(Object... args) {
                            // Each callback first copies the current panel's priority onto the
                            // current service, then forwards the event to that service's OkCancel
                            // listener when it has one.
                            ServicesManager.instance().getCurrentService().setPriority(manager.getCurrPanel().getPriority());
                            IOkCancelListener tmpListener = ServicesManager.instance().getCurrentService().getOkCancelListener();
                            if (tmpListener != null) tmpListener.onStop(args);
                        }

                        @Override
                        public void onOK() {
                            ServicesManager.instance().getCurrentService().setPriority(manager.getCurrPanel().getPriority());
                            IOkCancelListener tmpListener = ServicesManager.instance().getCurrentService().getOkCancelListener();
                            if (tmpListener != null) tmpListener.onOK();
                        }

                        @Override
                        public void onLocked(boolean isLocked) {
                            ServicesManager.instance().getCurrentService().setPriority(manager.getCurrPanel().getPriority());
                            IOkCancelListener tmpListener = ServicesManager.instance().getCurrentService().getOkCancelListener();
                            if (tmpListener != null) tmpListener.onLocked(isLocked);
                        }

                        @Override
                        public void onChange(Object... args) {
                            // Exceptions from onChange are printed and swallowed; in the other
                            // callbacks they propagate to the caller.
                            try {
                                ServicesManager.instance().getCurrentService().setPriority(manager.getCurrPanel().getPriority());
                                IOkCancelListener tmpListener = ServicesManager.instance().getCurrentService().getOkCancelListener();
                                if (tmpListener != null) tmpListener.onChange(args);
                            }
                            catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onCancel() {
                            ServicesManager.instance().getCurrentService().setPriority(manager.getCurrPanel().getPriority());
                            IOkCancelListener tmpListener = ServicesManager.instance().getCurrentService().getOkCancelListener();
                            if (tmpListener != null) tmpListener.onCancel();
                        }

                        @Override
                        public void onRestore() {
                            ServicesManager.instance().getCurrentService().setPriority(manager.getCurrPanel().getPriority());
                            IOkCancelListener tmpListener = ServicesManager.instance().getCurrentService().getOkCancelListener();
                            if (tmpListener != null) tmpListener.onRestore();
                        }

                        @Override
                        public void onShow() {
                            ServicesManager.instance().getCurrentService().setPriority(manager.getCurrPanel().getPriority());
                            IOkCancelListener tmpListener = ServicesManager.instance().getCurrentService().getOkCancelListener();
                            if (tmpListener != null) tmpListener.onShow();
                        }

                        @Override
                        public void onChangeFromUser(Object... args) {
                            ServicesManager.instance().getCurrentService().setPriority(manager.getCurrPanel().getPriority());
                            IOkCancelListener tmpListener = ServicesManager.instance().getCurrentService().getOkCancelListener();
                            if (tmpListener != null) tmpListener.onChangeFromUser(args);
                        }
                    });
                }
                else if (!panel.getAction().equals("slider") && !panel.getAction().equals("")) {
                    try {
                        // Tried as a ButtonPanel first. A ClassCastException falls through to
                        // binding the panel as an IOkCancel, and any failure there is ignored,
                        // leaving the panel unbound.
                        ButtonPanel panelButton = (ButtonPanel) panel;

                        IService currentService = ServicesManager.instance().getService(this, onReplaceFragment, mImageView, mCropImageView, backgroundImage, mFocusImageView, manager, panel.getAction(), panel.getActionGroup());

                        // getService can return null, in which case the panel keeps no service
                        // listeners.
                        if (currentService != null) {
                            Log.d("SERVICE", currentService.getClass().getSimpleName());
                            currentService.setPriority(panel.getPriority());
                            panelButton.setOnItemListener(currentService.getOnItemListener(), false);
                            panelButton.setOnLaunchListener(currentService.getOnLaunchPanelListener());
                            panelButton.setOnStateListener(currentService.getOnStateListener());
                        }
                    }
                    catch (ClassCastException exception) {
                        try {
                            IOkCancel okPanel = (IOkCancel) panel;
                            IService currentService = ServicesManager.instance().getService(this, onReplaceFragment, mImageView, mCropImageView, backgroundImage, mFocusImageView, manager, panel.getAction(), panel.getActionGroup());
                            if (currentService != null) {
                                Log.d("SERVICE", currentService.getClass().getSimpleName());
                                currentService.setPriority(panel.getPriority());
                                okPanel.setListener(currentService.getOkCancelListener());
                                panel.setOnStateListener(currentService.getOnStateListener());
                            }
                        }
                        catch (Exception e) {
                        }
                    }
                }

                // Any panel whose name contains "start" is shown immediately through the manager
                // during wiring.
                if (panelName.contains("start")) {
                    manager.ShowPanel(panelName, null);
                }
                if (panelName.contains("hdr_panel_start")) {
                    HDRPanel panelHdr = (HDRPanel) panel;
                    panelHdr.setOnLaunchListener(new ButtonPanel.OnLaunchPanelListener() {
                        @Override
                        public void onLaunchPanelSelected(LauncherItemView itemView, String name, List<String> items) {
                            shareMenu.setVisibility(View.INVISIBLE);
                        }
                    });
                    panelHdr.setOnActionListener(new HDRPanel.OnActionListener() {
                        @Override
                        public void onAction(int action) {
                            // Action 0 behaves like back and action 1 toggles the share menu;
                            // other values do nothing.
                            switch (action) {
                                case 0:
                                    onBackPressed();
                                    break;
                                case 1:
                                    if ((shareMenu.getVisibility() == View.INVISIBLE)) {
                                        shareMenu.setVisibility(View.VISIBLE);
                                    } else {
                                        shareMenu.setVisibility(View.INVISIBLE);
                                    }
                                    break;
                            }
                        }
                    });
                }
                // The two choose panels show the launched item's name as a toast; showCustomToast
                // returns quietly when no filtername_ string exists for it.
                if (panelName.equals("ChoosePanel") || panelName.equals("ChooseFiltersPanel")) {
                    ButtonPanel buttonPanel = (ButtonPanel) panel;
                    buttonPanel.setOnLaunchListener(new ButtonPanel.OnLaunchPanelListener() {
                        @Override
                        public void onLaunchPanelSelected(LauncherItemView itemView, String name, List<String> items) {
                            showCustomToast(name);
                        }
                    });
                }
            }
        }

        // Sharing button
        root.findViewById(R.id.processing_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Output from a locked slider or sliders-bars panel is blocked. The buy dialog
                // opens with that panel's product IDs instead, and showBuyDialogFromSavePhoto
                // records that the request came from a save or share.
                String panelType = manager.getCurrPanel().getPanelType();
                if (panelType.equals("slider_panel")) {
                    sliderLocked = ((SliderPanel)manager.getCurrPanel()).isLocked();
                } else if (panelType.equals("sliders_bars_panel")) {
                    sliderLocked = ((SlidersBarsPanel)manager.getCurrPanel()).isLocked();
                } else {
                    sliderLocked = false;
                }
                if (sliderLocked) {
                    showBuyDialogFromSavePhoto = true;
                    if (manager.getCurrPanel() instanceof SliderPanel) {
                        showBuyDialog(((SliderPanel) manager.getCurrPanel()).getProductIds());
                    }
                    if (manager.getCurrPanel() instanceof SlidersBarsPanel) {
                        showBuyDialog(((SlidersBarsPanel) manager.getCurrPanel()).getProductIds());
                    }
                } else {
                    // Show an ad before sharing when enabled
                    if (SettingsHelper.getBoolean(self(), "share", false)) {
                        // share() runs after the ad whether it fails or completes; the start and
                        // click events do nothing.
                        UnityAds.show(ChooseProcessingFragment.this.self(), "share", new UnityAdsShowOptions(), new IUnityAdsShowListener() {
                            @Override
                            public void onUnityAdsShowFailure(String s, UnityAds.UnityAdsShowError unityAdsShowError, String s1) {
                                share();
                                // Keeps tempFileName in step with the latest result: null when
                                // there is no result yet, otherwise the result path.
                                if (tempFileName != null) {
                                    if (resultFileName == null) {
                                        tempFileName = null;
                                    } else if (!tempFileName.equals(resultFileName)) {
                                        tempFileName = resultFileName;
                                    }
                                }
                            }

                            @Override
                            public void onUnityAdsShowStart(String s) {

                            }

                            @Override
                            public void onUnityAdsShowClick(String s) {

                            }

                            @Override
                            public void onUnityAdsShowComplete(String s, UnityAds.UnityAdsShowCompletionState unityAdsShowCompletionState) {
                                share();
                                if (tempFileName != null) {
                                    if (resultFileName == null) {
                                        tempFileName = null;
                                    } else if (!tempFileName.equals(resultFileName)) {
                                        tempFileName = resultFileName;
                                    }
                                }
                            }
                        });
                    } else {
                        share();
                        if (tempFileName != null) {
                            if (resultFileName == null) {
                                tempFileName = null;
                            } else if (!tempFileName.equals(resultFileName)) {
                                tempFileName = resultFileName;
                            }
                        }
                    }
                }
            }
        });

        // Save button
        root.findViewById(R.id.btnSavePhoto).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    String panelType = manager.getCurrPanel().getPanelType();
                    if (panelType.equals("slider_panel")) {
                        sliderLocked = ((SliderPanel) manager.getCurrPanel()).isLocked();
                    } else if (panelType.equals("sliders_bars_panel")) {
                        sliderLocked = ((SlidersBarsPanel) manager.getCurrPanel()).isLocked();
                    } else {
                        sliderLocked = false;
                    }
                    if (sliderLocked) {
                        showBuyDialogFromSavePhoto = true;
                        if (manager.getCurrPanel() instanceof SliderPanel) {
                            showBuyDialog(((SliderPanel) manager.getCurrPanel()).getProductIds());
                        }
                        if (manager.getCurrPanel() instanceof SlidersBarsPanel) {
                            showBuyDialog(((SlidersBarsPanel) manager.getCurrPanel()).getProductIds());
                        }
                    } else {
                        // The save is started first, then the save interstitial is requested. Any
                        // exception in this handler is printed and passed to ExceptionHandler.
                        savePhoto();
                        if (onReplaceFragment != null) {
                            onReplaceFragment.onNeedShowInterstitial("save");
                        }
                        if (resultFileName != null) {
                            if (!tempFileName.equals(resultFileName)) {
                                tempFileName = resultFileName;
                            }
                        }
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                    new ExceptionHandler(e, "SavePhoto");
                }
            }
        });

        // Back button
        root.findViewById(R.id.processing_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Once confirmed, the exit dialog's runnable requests the back interstitial and
                // always returns to the camera. Unlike onBackPressed, it deletes no temp files and
                // never chooses warp or home.
                RateUs.showExitDialog(ChooseProcessingFragment.this.getActivity(), new Runnable() {
                    @Override
                    public void run() {
                        if (onReplaceFragment != null) {
                            onReplaceFragment.onNeedShowInterstitial("back");
                        }
                        if (onReplaceFragment != null) {
                            onReplaceFragment.onReplace("camera", null, null,false,false);
                        }
                    }
                });
            }
        });

        // Built for each new view and stored in the static field, so later rate checks use this
        // fragment's activity.
        marketingHelper = new MarketingHelper(getActivity(), getActivity());

        shareMenu = (LinearLayout) root.findViewById(R.id.shareMenu);
        imgLockScreen = (ImageView) root.findViewById(R.id.imgLockScreen);
        imgFullLockScreen = (ImageView) root.findViewById(R.id.imgFullLockScreen);

        progressBarProcessing = (ProgressBar) root.findViewById(R.id.progressBarProcessing);
        progressBarHorProcessing = (ProgressBar) root.findViewById(R.id.progressBarHorProcessing);

        // The HDR share and save buttons hide the share menu and then apply the same lock check as
        // the main buttons; exceptions go to ExceptionHandler.
        ImageButton imgShareHdr = (ImageButton) root.findViewById(R.id.imgShareHdr);

        imgShareHdr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    shareMenu.setVisibility(View.INVISIBLE);
                    String panelType = manager.getCurrPanel().getPanelType();
                    if (panelType.equals("slider_panel")) {
                        sliderLocked = ((SliderPanel)manager.getCurrPanel()).isLocked();
                    } else if (panelType.equals("sliders_bars_panel")) {
                        sliderLocked = ((SlidersBarsPanel)manager.getCurrPanel()).isLocked();
                    } else {
                        sliderLocked = false;
                    }
                    if (sliderLocked) {
                        showBuyDialogFromSavePhoto = true;
                        if (manager.getCurrPanel() instanceof SliderPanel) {
                            showBuyDialog(((SliderPanel)manager.getCurrPanel()).getProductIds());
                        }
                        if (manager.getCurrPanel() instanceof SlidersBarsPanel) {
                            showBuyDialog(((SlidersBarsPanel)manager.getCurrPanel()).getProductIds());
                        }
                    } else {
                        share();
                        if (resultFileName != null) {
                            if (!tempFileName.equals(resultFileName)) {
                                tempFileName = resultFileName;
                            }
                        }
                    }
                }
                catch (Throwable e) {
                    e.printStackTrace();
                    new ExceptionHandler(e, "SavePhoto");
                }
            }
        });

        ImageButton imgSaveHdr = (ImageButton) root.findViewById(R.id.imgSaveHdr);
        imgSaveHdr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    shareMenu.setVisibility(View.INVISIBLE);
                    String panelType = manager.getCurrPanel().getPanelType();
                    if (panelType.equals("slider_panel")) {
                        sliderLocked = ((SliderPanel)manager.getCurrPanel()).isLocked();
                    } else if (panelType.equals("sliders_bars_panel")) {
                        sliderLocked = ((SlidersBarsPanel)manager.getCurrPanel()).isLocked();
                    } else {
                        sliderLocked = false;
                    }
                    if (sliderLocked) {
                        showBuyDialogFromSavePhoto = true;
                        if (manager.getCurrPanel() instanceof SliderPanel) {
                            showBuyDialog(((SliderPanel)manager.getCurrPanel()).getProductIds());
                        }
                        if (manager.getCurrPanel() instanceof SlidersBarsPanel) {
                            showBuyDialog(((SlidersBarsPanel)manager.getCurrPanel()).getProductIds());
                        }
                    } else {
                        savePhoto();
                        if (resultFileName != null) {
                            if (!tempFileName.equals(resultFileName)) {
                                tempFileName = resultFileName;
                            }
                        }
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                    new ExceptionHandler(e, "SavePhoto");
                }
            }
        });

        // In a workflow whose name contains MIRROR, every button panel starts with its MIRROR1
        // item clicked.
        if (getString(R.string.workflow).contains("MIRROR")) {
            for (int i = 0; i < manager.panels.size(); i++) {
                IPanel panel = manager.panels.get(i);
                String panelType = panel.getPanelType();
                if (panelType.equals("button_panel")) {
                    ButtonPanel panelButton = (ButtonPanel) panel;
                    panelButton.setItemClicked("MIRROR1");
                }
            }
        }

        // With several originals, the second is blended into the first before any preview; the
        // combine task calls processImage when it finishes. A single original goes straight to
        // processImage, and with none nothing is rendered.
        if (originalFileNames.size() > 1) {
            combineImages();
        } else if (originalFileNames.size() > 0) {
            processImage();
        }

        return root;
    }

    @Override
    public void onPause() {
        super.onPause();

        System.gc();
    }

    /**
     * The container's tag holds the path of the grid it shows, so a repeated call with the same
     * path only makes it visible again. A new path clears the old GridPagerPanel's cache, empties
     * the container and builds a grid at the container's current width. The panel's item listener
     * switches to the grid's listener only when items has a size other than one.
     */
    public void showGrid(final ButtonPanel panel, final String path, List<LauncherItemView> items, final GridPagerPanel.OnGridItemClickListener listener) {
        FrameLayout screenContainer = (FrameLayout)getView().findViewById(R.id.launcher_screen_container);
        if (screenContainer != null) {
            Log.d("GRID", "screenContainer size = " + screenContainer.getWidth() + " : " + screenContainer.getHeight());
            if (screenContainer.getTag() == null || !screenContainer.getTag().equals(path)) {

                if (screenContainer.getChildAt(0) != null) {
                    View view = screenContainer.getChildAt(0);
                    if (view instanceof GridPagerPanel) {
                        ((GridPagerPanel)view).clearCache();
                    }
                }
                screenContainer.removeAllViews();
                screenContainer.setTag(path);

                GridPagerPanel gridTabPanel = new GridPagerPanel(getActivity());
                gridTabPanel.setPath(path);
                gridTabPanel.setOnGridItemClickListener(listener);
                ButtonPanel.OnItemListener onItemListener = gridTabPanel.getOnItemListener();

                if (items.size() != 1) {
                    panel.setOnItemListener(onItemListener, true);
                }

                gridTabPanel.setItemsWithAssetsFolders(items, screenContainer.getWidth(), panel.getHorizontalScrollView(), panel.getRoot());

                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                screenContainer.addView(gridTabPanel, params);

                grid = gridTabPanel;
            }
            screenContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * On the launcher or a start panel, an open grid is closed first. Otherwise, and on any other
     * panel, the exit dialog decides whether to leave.
     */
    public void onBackPressed() {
        if (manager.getCurrPanel().getPanelName().equals("launcherPanel") || manager.getCurrPanel().getPanelName().contains("start")) {

            if (root.findViewById(R.id.launcher_screen_container).getVisibility() == View.VISIBLE) {
                hideGrid();
            } else {

                RateUs.showExitDialog(getActivity(), new Runnable() {
                    @Override
                    public void run() {

                        // hdr and promoteapps home screens are left only from a start panel; other
                        // home screens only when the current panel has no root panel. Example:
                        // homescreen_type hdr with launcherPanel current gives false in the first
                        // term, so confirming the dialog does nothing.
                        boolean isHdr = getResources().getString(R.string.homescreen_type)
                                .equals("hdr") || getResources().getString(R.string.homescreen_type)
                                .equals("promoteapps");

                        if ((!isHdr || manager.getCurrPanel().getPanelName().contains("start")) && (isHdr || manager.getCurrPanel().getRootPanel() == null)) {
                            // Temp output is deleted before navigating; deleteOriginalFiles may
                            // also remove originals taken from the camera.
                            deleteOldProcessedFile();
                            deleteOriginalFiles();

                            if (onReplaceFragment != null) {
                                onReplaceFragment.onNeedShowInterstitial("back");
                            }
                            // The destination is chosen in this order: camera if the screen was
                            // opened from it, then warp, then home.
                            if (returnToCameraActivity) {
                                if (onReplaceFragment != null) {
                                    onReplaceFragment.onReplace("camera", null, null,false,false);
                                }
                            } else if (returnToWarpActivity) {
                                if (onReplaceFragment != null) {
                                    onReplaceFragment.onReplace("warp", null, null,false,false);
                                }
                            } else {
                                if (onReplaceFragment != null) {
                                    onReplaceFragment.onReplace("home", null, null,false,false);
                                }
                            }
                        }
                    }
                });
            }
        } else {
            RateUs.showExitDialog(getActivity(), new Runnable() {
                @Override
                public void run() {

                    boolean isHdr = getResources().getString(R.string.homescreen_type).equals("hdr") || getResources().getString(R.string.homescreen_type).equals("promoteapps");

                    if ((!isHdr || manager.getCurrPanel().getPanelName().contains("start")) && (isHdr || manager.getCurrPanel().getRootPanel() == null)) {
                        deleteOldProcessedFile();
                        deleteOriginalFiles();
                        if (onReplaceFragment != null) {
                            onReplaceFragment.onNeedShowInterstitial("back");
                        }
                        if (returnToCameraActivity) {
                            if (onReplaceFragment != null) {
                                onReplaceFragment.onReplace("camera", null, null,false,false);
                            }
                        } else if (returnToWarpActivity) {
                            if (onReplaceFragment != null) {
                                onReplaceFragment.onReplace("warp", null, null,false,false);
                            }
                        } else {
                            if (onReplaceFragment != null) {
                                onReplaceFragment.onReplace("home", null, null,false,false);
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Only hides the container; the grid and its tag stay, so showGrid with the same path can show
     * it again.
     */
    public void hideGrid() {
        FrameLayout screenContainer = (FrameLayout)getView().findViewById(R.id.launcher_screen_container);
        if (screenContainer != null) {
            screenContainer.setVisibility(View.GONE);
        }
    }

    private int lastSavedSelection;
    private PanelManager manager;

    /**
     * Ads count as hidden when the show_ads bool is false, when the package name contains "full",
     * or when MarketingHelper reports a trial period. It returns false only when none of these
     * holds.
     */
    public static boolean IsAdsHidden(Context context) {

        boolean useAds = context.getResources().getBoolean(R.bool.show_ads);

        if (!useAds)
            return true;

        if (context.getPackageName().contains("full"))
            return true;

        if (MarketingHelper.isTrialPeriod(context))
            return true;

        return false;
    }

    @Override
    public void onStart() {
        super.onStart();

        if (IsAdsHidden(getActivity())) {
            hideAds();
        }
        // Rate and promo checks run on every start; showPromo itself acts only on the first start
        // of this instance.
        rate();

        showPromo();
    }

    /**
     * On the first start, a stored promo count of 2 is lowered to 1 and saved. In either branch a
     * video interstitial is then requested if use_admob_banner is true; later starts do nothing.
     */
    private void showPromo() {

        int promo_number = MarketingHelper.getPromoDisplaysNumber(getActivity(), isFirstTime);

        if (isFirstTime && promo_number == 2) {
            Log.d("test", "show promo");
            promo_number --;
            MarketingHelper.setPromoDisplaysNumber(getActivity().getApplicationContext(), promo_number);
            if (isFirstTime && getResources().getBoolean(R.bool.use_admob_banner)) {
                if (onReplaceFragment != null) {
                    onReplaceFragment.onNeedShowInterstitial("video");
                }
            }
        }
        else if (isFirstTime && getResources().getBoolean(R.bool.use_admob_banner)) {
            if (onReplaceFragment != null) {
                onReplaceFragment.onNeedShowInterstitial("video");
            }
        }
        isFirstTime = false;
    }

    /**
     * Updates the rate condition and asks the helper to show the rate prompt with the value 10;
     * any throwable is reported and swallowed, so onStart continues.
     */
    private void rate() {
        try {
            if (marketingHelper != null) {
                marketingHelper.updateRateCondition();
                marketingHelper.showRate(10);
            }
        }
        catch (Throwable e) {
            e.printStackTrace();
            new ExceptionHandler(e, "ShowRate");
        }
    }

    /**
     * Holds the dialog ids that onCreateDialog understands.
     */
    private final class Dialogs {

        private static final int RATE = 1;
    }

    /**
     * Returns null for any id other than RATE, and also when marketingHelper is null.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case Dialogs.RATE:
                if (marketingHelper != null) {
                    dialog = marketingHelper.createRateDialog(getString(R.string.rateTitle), getActivity().getPackageName());
                }
                break;
        }
        return dialog;
    }

    @Override
    public void onBitmapReady(String path) {
        // Only the first BackgroundService in the service list receives the path; the loop stops
        // there.
        List<IService> services = ServicesManager.getServices();
        for (int i = 0; i < services.size(); i++) {
            if (services.get(i) instanceof BackgroundService) {
                BackgroundService backgroundService = (BackgroundService)services.get(i);
                backgroundService.onBitmapReady(path);
                break;
            }
        }
    }

    @Override
    public void onStartLoad() {
    }

    /**
     * ServicesManager.clear runs first. The try block then releases the bitmaps, the temp2 preview
     * file, both progress dialogs and the face-in-hole resources; a failure in any of these is
     * reported, and super.onDestroy still runs.
     */
    @Override
    public void onDestroy() {
        ServicesManager.clear();

        try {
            if (mBitmap != null && !mBitmap.isRecycled()) {
                mBitmap.recycle();
                mBitmap = null;
            }
            if (mBlurBitmap != null && !mBlurBitmap.isRecycled()) {
                mBlurBitmap.recycle();
                mBlurBitmap = null;
            }
            if (mPreview != null && !mPreview.isRecycled()) {
                mPreview.recycle();
            }

            deleteOldProcessedFile();

            if (progressBar != null) {
                progressBar.dismiss();
                progressBar = null;
            }
            if (saveProgressBar != null) {
                saveProgressBar.dismiss();
                saveProgressBar = null;
            }

            if (faceInHole != null) {
                faceInHole.unloadAll();
            }
        }
        catch (Throwable e) {
            e.printStackTrace();
            new ExceptionHandler(e, "ChooseSticker::onDestroyError");
        }

        super.onDestroy();
    }

    public Preset[] processingPresets;

    private int currentSelection;

    /**
     * Runs the full preset, createJSONPreset(true), over all originals at AppSettings' full width
     * and height into a new file from getProcessedFileName. With showProgress false only a saved
     * toast appears at start. With true a progress bar is shown, and blockUI also shows the
     * full-screen lock image. The screen is kept on until success or failure.
     */
    private void saveHDImage(final ActionCallback<String> onSuccessCallback, final boolean showProgress, final boolean blockUI) {

        int width = AppSettings.getWidth(getActivity());
        int height = AppSettings.getHeight(getActivity());
        ImageProcessing saveProcessing = new ImageProcessing(getActivity(), createJSONPreset(true), width, height, new ProcessingCallback() {

            @Override
            public void onStart() {

                try {
                    getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
                catch (Throwable e) {
                    e.printStackTrace();
                }

                // Records which selection produced the last saved output.
                lastSavedSelection = currentSelection;
                if (!showProgress) {
                    Toast.makeText(getActivity(), getString(R.string.saved_notification), Toast.LENGTH_SHORT).show();
                } else {
                    // The turboscan workflow reuses the processing spinner; the others use the
                    // save spinner. onSuccess and onFail hide the same bar.
                    if (getString(R.string.workflow).equals("turboscan")) {
                        ProgressBar bar = (ProgressBar) root.findViewById(R.id.progressBarProcessing);
                        bar.setVisibility(View.VISIBLE);
                    } else {
                        ProgressBar bar = (ProgressBar) root.findViewById(R.id.progressBarSavePhoto);
                        bar.setVisibility(View.VISIBLE);
                    }
                    if (blockUI) imgFullLockScreen.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onSuccess(String path) {

                try {
                    getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
                catch (Throwable e) {
                    e.printStackTrace();
                }

                // The bar that onStart showed: the processing spinner in the turboscan workflow.
                ProgressBar bar = (ProgressBar)root.findViewById(getString(R.string.workflow).equals("turboscan") ? R.id.progressBarProcessing : R.id.progressBarSavePhoto);
                bar.setVisibility(View.INVISIBLE);
                if (blockUI) imgFullLockScreen.setVisibility(View.INVISIBLE);

                try {
                    if (saveProgressBar != null) {
                        saveProgressBar.dismiss();
                        saveProgressBar = null;
                    }
                }
                catch (Exception ex) {
                    ex.printStackTrace();

                    new ExceptionHandler(ex, "ImageProcessing:onSuccess");
                }

                // The output is registered with the gallery before either callback receives the
                // path.
                lastHDFileName = path;
                Utils.addPhotoToGallery(getActivity(), path);
                if (lastOnSuccessCallback != null) {
                    lastOnSuccessCallback.onAction(path);
                    lastOnSuccessCallback = null;
                } else {
                    onSuccessCallback.onAction(path);
                }
                Log.d("processing", "SaveHDResult OK");
            }

            // Clears keep-screen-on, hides the bar and lock image, dismisses the dialog and shows
            // a failure toast. The finally block always reports the original exception, even when
            // the toast itself throws.
            @Override
            public void onFail(Throwable ex) {

                try {
                    getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
                catch (Throwable e) {
                    e.printStackTrace();
                }

                ProgressBar bar;
                if (getString(R.string.workflow).equals("turboscan")) {
                    bar = (ProgressBar)root.findViewById(R.id.progressBarProcessing);
                } else {
                    bar = (ProgressBar)root.findViewById(R.id.progressBarSavePhoto);
                }
                bar.setVisibility(View.INVISIBLE);

                if (blockUI) imgFullLockScreen.setVisibility(View.INVISIBLE);

                try {
                    if (saveProgressBar != null) {
                        saveProgressBar.dismiss();
                        saveProgressBar = null;
                    }
                    Toast.makeText(getActivity(), getString(R.string.failed_notification), Toast.LENGTH_SHORT).show();
                    Log.d("processing", "SaveHDResult Error");
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                finally {
                    ex.printStackTrace();

                    new ExceptionHandler(ex, "PROCESSING_HD_FAILED");
                    Log.d("processing", "PROCESSING_HD_FAILED");
                }
            }

            @Override
            public void onCancelled() {

            }


            @Override
            public void onBitmapCreated(Bitmap bitmap) {

            }

            @Override
            public void onBitmapCreatedOpenCV() {

            }
        });
        // Each save gets a new name from getProcessedFileName, so earlier outputs are never
        // overwritten by this call.
        String saveFileName = getProcessedFileName();
        saveProcessing.processPictureAsync(originalFileNames, saveFileName);
    }

    /**
     * For each processOrder step it appends a preset named allstickers holding that step's sticker
     * filters, when there are any, and then a FlipRotateFilter preset when the step rotates or
     * flips. Example: a step with two filters and angle 90 adds two presets; a step with no
     * filters, angle 0 and no flips adds none. The filters and filtersArr arguments are not read.
     */
    private void stickerProccessOrder(ArrayList<Filter> filters, Filter[] filtersArr, ArrayList<Preset> lst) {
        Log.d("sticker", "processOrder.size = " + processOrder.size());

        for (int i = 0; i < processOrder.size(); i++) {
            List<Filter> filtersStickers = processOrder.order.get(i).filters;
            int angle = processOrder.order.get(i).angle;
            boolean flipV = processOrder.order.get(i).flipVertical;
            boolean flipH = processOrder.order.get(i).flipHorizontal;

            Preset preset;

            if (filtersStickers != null && !filtersStickers.isEmpty()) {

                preset = new Preset();
                preset.setName("allstickers");
                Filter[] fitersArraySticker = filtersStickers.toArray(new Filter[filtersStickers.size()]);
                preset.setFilters(fitersArraySticker);
                lst.add(preset);
            }

            if (angle != 0 || flipV || flipH) {
                FlipRotateFilter filter = new FlipRotateFilter();
                filter.setAngle(angle);
                filter.setFlipHorizontal(flipH);
                filter.setFlipVertical(flipV);
                ArrayList<Filter> filterList = new ArrayList<Filter>();
                filterList.add(filter);

                Filter[] filterArray = new Filter[filterList.size()];
                filterList.toArray(filterArray);
                preset = new Preset();
                preset.setFilters(filterArray);
                lst.add(preset);
            }
        }
    }

    /**
     * Same as stickerProccessOrder but reads processOrderHigh, whose presets createJSONPreset
     * places after the low-priority service presets.
     */
    private void stickerProccessOrderHigh(ArrayList<Filter> filters, Filter[] filtersArr, ArrayList<Preset> lst) {
        Log.d("sticker", "processOrderHigh.size = " + processOrderHigh.size());

        for (int i = 0; i < processOrderHigh.size(); i++) {
            List<Filter> filtersStickers = processOrderHigh.order.get(i).filters;
            int angle = processOrderHigh.order.get(i).angle;
            boolean flipV = processOrderHigh.order.get(i).flipVertical;
            boolean flipH = processOrderHigh.order.get(i).flipHorizontal;

            Preset preset;

            if (filtersStickers != null && !filtersStickers.isEmpty()) {

                preset = new Preset();
                preset.setName("allstickers");
                Filter[] fitersArraySticker = filtersStickers.toArray(new Filter[filtersStickers.size()]);
                preset.setFilters(fitersArraySticker);
                lst.add(preset);
            }

            if (angle != 0 || flipV || flipH) {
                FlipRotateFilter filter = new FlipRotateFilter();
                filter.setAngle(angle);
                filter.setFlipHorizontal(flipH);
                filter.setFlipVertical(flipV);
                ArrayList<Filter> filterList = new ArrayList<Filter>();
                filterList.add(filter);

                Filter[] filterArray = new Filter[filterList.size()];
                filterList.toArray(filterArray);
                preset = new Preset();
                preset.setFilters(filterArray);
                lst.add(preset);
            }
        }
    }

    /**
     * Preview variant: it leaves out the watermark, and the always-used filters appear only on the
     * first launch.
     */
    private String createJSONPreset() {
        return createJSONPreset(false);
    }

    /**
     * Returns only the camera preset, or an empty list when there is none. processSmallImage and
     * processSmallImage2 use it to regenerate the temp inputs from the originals.
     */
    private String createSmallJSONPreset() {
        ArrayList<Preset> lst = new ArrayList<Preset>();

        if (cameraPreset != null) lst.add(cameraPreset);

        Preset[] presets = new Preset[lst.size()];
        lst.toArray(presets);
        Presets listPreset = new Presets(null, presets, null);
        return listPreset.convertToJSON();
    }

    /**
     * Builds the list in this order: chosen filter preset, always-used filters, high-priority
     * service presets, processOrder steps, low-priority service presets, processOrderHigh steps,
     * perspective transform, watermark, post-processing filters, and the camera preset last. The
     * JSON keeps this list order.
     */
    private String createJSONPreset(boolean fullSize) {
        Preset preset = null;

        ArrayList<Preset> lst = new ArrayList<Preset>();
        if (!choosedFilterPreset.equals("")) {
            // The preset name is mapped to an index into processingPresets, which onCreateView
            // loaded from Presets.
            int processingIndex = Presets.getProcessingIndex(getActivity(), choosedFilterPreset);
            preset = processingPresets[processingIndex];
        }
        if (preset != null) lst.add(preset);

        String[] alwaysUsedFilters = getResources().getStringArray(R.array.always_used_filters);
        // The always-used filters go in on the first launch or when fullSize is true. They are left
        // out when fullSize is true and imagePrepared is already set. saveHDImage is the caller
        // that passes true.
        if ((first_launch || fullSize) && alwaysUsedFilters.length != 0 && !(fullSize && imagePrepared)) {
            for (int i = 0; i < alwaysUsedFilters.length; i++) {
                int processingIndex = Presets.getProcessingIndex(getActivity(), alwaysUsedFilters[i]);
                preset = processingPresets[processingIndex];
                if (preset != null) lst.add(preset);
            }
        }

        // Services contribute nothing when getFilterPreset returns null.
        for (IService service : ServicesManager.instance().getServicesQueueHighPriority()) {
            ArrayList<Preset> service_presets = service.getFilterPreset();
            if (service_presets != null) {
                lst.addAll(service_presets);
            }
        }
        stickerProccessOrder(null, null, lst);

        for (IService service : ServicesManager.instance().getServicesQueueLowPriority()) {
            ArrayList<Preset> service_presets = service.getFilterPreset();
            if (service_presets != null) {
                lst.addAll(service_presets);
            }
        }
        stickerProccessOrderHigh(null, null, lst);

        // The perspective preset is added only after the first render and outside a restore run.
        if (perspectiveFilter != null && !first_launch && !restore_launch) {
            ArrayList<Filter> filterList = new ArrayList<Filter>();
            filterList.add(perspectiveFilter);
            Filter[] filterArray = new Filter[filterList.size()];
            filterList.toArray(filterArray);
            Preset preset2 = new Preset();
            preset2.setFilters(filterArray);
            lst.add(preset2);
        }

        boolean useWatermark = false;
        int id = getResources().getIdentifier("use_watermark", "bool", getActivity().getPackageName());
        if (id != 0) useWatermark = getResources().getBoolean(id);

        // The watermark is blended in only when fullSize is true (the HD save and share output),
        // never on the first launch. The use_watermark bool is optional: a missing resource (id 0)
        // means no watermark.
        if (!first_launch && useWatermark && fullSize) {
            ArrayList<Filter> filterList = new ArrayList<Filter>();
            BlendFilter filter = new BlendFilter();
            filter.setAlgorithm(BlendFilter.Algorithm.overlay);
            filter.setBlendSrc("watermark.png");
            filterList.add(filter);

            Filter[] filterArray = new Filter[filterList.size()];
            filterList.toArray(filterArray);
            Preset preset2 = new Preset();
            preset2.setFilters(filterArray);
            lst.add(preset2);
        }

        String[] postProcessingFilters = getResources().getStringArray(R.array.post_processing_filters);

        // Like the watermark, the post-processing filters are left out of the first render.
        if (!first_launch && postProcessingFilters.length != 0) {
            for (int i = 0; i < postProcessingFilters.length; i++) {
                int processingIndex = Presets.getProcessingIndex(getActivity(), postProcessingFilters[i]);
                preset = processingPresets[processingIndex];
                if (preset != null) lst.add(preset);
            }
        }

        // When present, the camera preset always comes last; it is also the only preset in
        // createSmallJSONPreset.
        if (cameraPreset != null) {
            Log.d("processing", "cameraPreset = " + cameraPreset.convertToJSON());
            lst.add(cameraPreset);
        }

        Preset[] presets = new Preset[lst.size()];
        lst.toArray(presets);
        Presets listPreset = new Presets(null, presets, null);

        String result = listPreset.convertToJSON();
        Log.d("processing", result);
        return result;
    }

    /**
     * currentProcessing is the running job of either preview stage, and nextProcessing waits for
     * it to cancel. Both stages share these fields, so a request in one stage can cancel a job
     * that the other stage started.
     */
    private ImageProcessing currentProcessing;
    private ImageProcessing nextProcessing;

    /**
     * First preview stage, at 300x225. On the first launch or a restore it renders the existing
     * originals into smalltemp; otherwise it renders smalltemp into smalltemp2, cancelling a
     * running job and queuing itself when one is active. Success and failure both continue to
     * processImage2.
     */
    public synchronized void processImage() {

        Log.d("processImage", "processImage");

        processPreview = true;

        ImageProcessing imageProcessing = new ImageProcessing(getActivity(), createJSONPreset(), 300, 225 , new ProcessingCallback() {
            @Override
            public void onStart() {
                try {
                    getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                    Log.d("processImage", "onStart");
                    imgRevert.setEnabled(false);
                }
                catch (Throwable e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onSuccess(String path) {
                Log.d("processImage", "onSuccess");

                // After the first launch, the first sticker overlay is removed before the new
                // image is shown.
                if (!first_launch) onClearCurrent(true);


                createAndConfigurePreview(path, true);
                hideCustomToast();

                // Outside turboscan the processing spinner is hidden once this stage ends; in
                // turboscan processImage2 hides it.
                if (!getString(R.string.workflow).equals("turboscan")) {
                    ProgressBar bar = (ProgressBar) root.findViewById(R.id.progressBarProcessing);
                    bar.setVisibility(View.INVISIBLE);
                }

                processPreview = false;
                currentProcessing = null;

                processImage2();
            }

            @Override
            public void onFail(Throwable ex) {
                Log.d("processImage", "onFail");

                processPreview = false;
                currentProcessing = null;

                processImage2();
            }

            // Only the cancelled job's callback starts the queued job, so the newest request runs
            // after the old one stops. It renders whichever smalltemp files exist into smalltemp2
            // and becomes currentProcessing even when no input existed.
            @Override
            public void onCancelled() {
                if (nextProcessing != null) {
                    List<String> smalltemps = getSmallTempProcessedFileName();
                    List<String> temps = new ArrayList<String>();
                    for (String s : smalltemps) {
                        if (new File(s).exists())
                            temps.add(s);
                    }
                    if (temps.size() != 0)
                        nextProcessing.processPictureAsync(temps, getSmallTempProcessedFileName2());
                    currentProcessing = nextProcessing;
                    nextProcessing = null;
                }
            }

            @Override
            public void onBitmapCreated(Bitmap bitmap) {

            }

            @Override
            public void onBitmapCreatedOpenCV() {

            }
        });
        // setCancellable(true) is set only for incremental runs; first-launch and restore renders
        // are not marked cancellable here.
        if (!first_launch && !restore_launch) {
            imageProcessing.setCancellable(true);

            List<String> smalltemps = getSmallTempProcessedFileName();
            List<String> temps = new ArrayList<String>();
            for (String s : smalltemps) {
                if (new File(s).exists())
                    temps.add(s);
            }
            if (temps.size() != 0) {
                if (currentProcessing != null) {
                    currentProcessing.cancel();
                    nextProcessing = imageProcessing;
                } else {
                    imageProcessing.processPictureAsync(temps, getSmallTempProcessedFileName2());
                    currentProcessing = imageProcessing;
                }
            } else if (currentProcessing != null) {
                restore_launch = true;
                processImage();
            }
        } else {
            List<String> existingFileNames = new ArrayList<String>();
            List<Boolean> existingFileTypes = new ArrayList<Boolean>();
            for (int i = 0; i < originalFileNames.size(); i++) {
                String s = originalFileNames.get(i);
                if (s != null && new File(s).exists()) {
                    existingFileNames.add(s);
                    existingFileTypes.add(originalFileTypes.get(i));
                }
            }
            originalFileNames = existingFileNames;
            originalFileTypes = existingFileTypes;
            // When every original has gone there is nothing to render. It navigates to camera or
            // home, except in the powercam workflow, which stays on this screen.
            if (originalFileNames.size() != 0) {
                imageProcessing.processPictureAsync(originalFileNames, getSmallTempProcessedFileName().get(0));
            } else {
                if (!getResources().getString(R.string.workflow).equals("powercam")) {
                    if (returnToCameraActivity) {
                        if (onReplaceFragment != null) {
                            onReplaceFragment.onReplace("camera", null, null, false, false);
                        }
                    } else {
                        if (onReplaceFragment != null) {
                            onReplaceFragment.onReplace("home", null, null, false, false);
                        }
                    }
                }
            }
        }
    }

    /**
     * Called from revert. When imagePrepared is true it goes straight to processImage. Otherwise
     * two chained camera-preset-only jobs regenerate the inputs: originals to smalltemp at
     * 300x225, then processSmallImage2 renders originals to temp at preview size. A failure in
     * either job stops the chain without a message.
     */
    public synchronized void processSmallImage() {
        if (imagePrepared) {
            processImage();
        } else {

            ImageProcessing imageProcessing = new ImageProcessing(getActivity(), createSmallJSONPreset(), 300, 225, new ProcessingCallback() {
                @Override
                public void onStart() {
                    try {
                        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onSuccess(String sourcePath) {

                    processSmallImage2();
                }

                @Override
                public void onFail(Throwable ex) {

                }

                @Override
                public void onCancelled() {

                }


                @Override
                public void onBitmapCreated(Bitmap bitmap) {

                }

                @Override
                public void onBitmapCreatedOpenCV() {

                }
            });

            List<String> existingFileNames = new ArrayList<String>();
            List<Boolean> existingFileTypes = new ArrayList<Boolean>();
            for (int i = 0; i < originalFileNames.size(); i++) {
                String s = originalFileNames.get(i);
                if (s != null && new File(s).exists()) {
                    existingFileNames.add(s);
                    existingFileTypes.add(originalFileTypes.get(i));
                }
            }
            originalFileNames = existingFileNames;
            originalFileTypes = existingFileTypes;
            if (originalFileNames.size() != 0) {
                imageProcessing.processPictureAsync(originalFileNames, getSmallTempProcessedFileName().get(0));
            }
        }
    }

    /**
     * Second half of the regeneration. It renders the originals with only the camera preset into
     * temp at preview size, then marks the inputs prepared and starts the normal processImage pass
     * on them.
     */
    public synchronized void processSmallImage2() {

        ImageProcessing imageProcessing = new ImageProcessing(getActivity(), createSmallJSONPreset(), AppSettings
                .getPreviewWidth(getActivity()), AppSettings.getPreviewHeight(getActivity()), new ProcessingCallback() {
            @Override
            public void onStart() {
                try {
                    getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
                catch (Throwable e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onSuccess(String sourcePath) {
                // imagePrepared also makes createJSONPreset(true) leave out the always-used
                // filters in later HD saves.
                imagePrepared = true;
                processImage();
            }

            @Override
            public void onFail(Throwable ex) {

            }

            @Override
            public void onCancelled() {

            }


            @Override
            public void onBitmapCreated(Bitmap bitmap) {

            }

            @Override
            public void onBitmapCreatedOpenCV() {

            }
        });

        List<String> existingFileNames = new ArrayList<String>();
        List<Boolean> existingFileTypes = new ArrayList<Boolean>();
        for (int i = 0; i < originalFileNames.size(); i++) {
            String s = originalFileNames.get(i);
            if (s != null && new File(s).exists()) {
                existingFileNames.add(s);
                existingFileTypes.add(originalFileTypes.get(i));
            }
        }

        originalFileNames = existingFileNames;
        originalFileTypes = existingFileTypes;

        if (originalFileNames.size() != 0) {
            imageProcessing.processPictureAsync(originalFileNames, getTempProcessedFileName().get(0));
        }
    }

    /**
     * Set once the camera-preset-only temp inputs exist; both processSmallImage and
     * createJSONPreset read it.
     */
    private boolean imagePrepared = false;

    /**
     * Draws onto mPreview; createAndConfigurePreview rebuilds it with each new preview bitmap.
     */
    public Canvas mCanvas;

    /**
     * Second preview stage at AppSettings' preview size, mirroring processImage. On the first
     * launch or a restore it renders originals into temp, otherwise temp into temp2, with the same
     * cancel-and-queue handling. Its result is what the screen shows and what resultFileName
     * points to, and it drives the progress bar, lock screen, revert button and
     * processImageCallback.
     */
    private synchronized void processImage2() {
        ImageProcessing imageProcessing = new ImageProcessing(getActivity(), createJSONPreset(), AppSettings
                .getPreviewWidth(getActivity()), AppSettings.getPreviewHeight(getActivity()), new ProcessingCallback() {
            @Override
            public void onStart() {
                try {
                    getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                    Log.d("processImage", "onStart2");
                    startTime = System.nanoTime();

                    if (processImageCallback != null) {
                        processImageCallback.onStart();
                    }
                    imgRevert.setEnabled(false);

                    // The one-pixel progress starts only when no filter-name toast is showing, and
                    // showOnePixelProgress itself does nothing on the first launch.
                    if (!toastVisible) showOnePixelProgress();
                }
                catch (Throwable e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onSuccess(String path) {

                try {
                    Log.d("processImage", "onSuccess2");
                    endTime = System.nanoTime();
                    Log.d("TimeProcessing", "Elapsed time: " + (endTime - startTime));

                    getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                    manager.enableViews();
                    imgLockScreen.setVisibility(View.INVISIBLE);
                    imgRevert.setEnabled(true);

                    if (!first_launch) onClearCurrent(true);

                    // A finished render closes an open focus or crop OK/Cancel panel; the matching
                    // view is disabled only when upLevel reports that it moved up.
                    if (manager.getCurrPanel().getPanelType().equals("ok_cancel_panel") && manager.getCurrPanel().getPanelName().equals("OKCancelFocus")) {
                        if (manager.upLevel()) disableFocus();
                    }
                    if (manager.getCurrPanel().getPanelType().equals("ok_cancel_panel") && manager.getCurrPanel().getPanelName().equals("OKCancelCrop")) {
                        if (manager.upLevel()) disableCrop();
                    }
                    disableFaceInHole();

                    if (processImageCallback != null) {
                        processImageCallback.onSuccess(path);
                    }
                    hideCustomToast();

                    final ProgressBar bar = (ProgressBar) root.findViewById(R.id.progressBarProcessing);
                    bar.setVisibility(View.INVISIBLE);

                    hideOnePixelProgress(false);


                    createAndConfigurePreview(path, true);
                    resultFileName = path;
                    Log.d("processing", "onSuccess processing");

                    // After the first render: with an empty choosed_filter string, a non-empty
                    // choosed_filter_preset is applied by another processImage run. With a
                    // non-empty choosed_filter, that item is clicked in every button panel
                    // instead.
                    if (first_launch) {
                        first_launch = false;

                        String stickerName = getActivity().getResources().getString(R.string.choosed_filter);
                        if (stickerName.equals("")) {
                            choosedFilterPreset = getActivity().getResources().getString(R.string.choosed_filter_preset);
                            if (!choosedFilterPreset.equals("")) {
                                processImage();
                            }
                        }
                        if (stickerName != null && !stickerName.equals("")) {
                            for (int i = 0; i < manager.panels.size(); i++) {
                                IPanel panel = manager.panels.get(i);
                                String panelType = panel.getPanelType();
                                if (panelType.equals("button_panel")) {
                                    ButtonPanel panelButton = (ButtonPanel) panel;
                                    panelButton.callOnClickItem(stickerName);
                                }
                            }
                        }
                    } else {
                        // Later renders clear the chosen preset, so it is applied once, and mark
                        // the face-in-hole output as ready.
                        choosedFilterPreset = "";
                        faceInHoleProcessedFileReady = true;
                    }
                    currentProcessing = null;
                }
                catch (Throwable e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFail(Throwable ex) {
                try {
                    getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                    Log.d("processImage", "onFail2");
                    endTime = System.nanoTime();
                    Log.d("TimeProcessing", "Elapsed time: " + (endTime - startTime));

                    Log.d("processing", "onFail");
                    if (processImageCallback != null) {
                        processImageCallback.onFail(ex);
                    }
                    imgLockScreen.setVisibility(View.INVISIBLE);
                    imgRevert.setEnabled(true);
                    manager.enableViews();
                    hideCustomToast();
                    final ProgressBar bar = (ProgressBar) root.findViewById(R.id.progressBarProcessing);
                    bar.setVisibility(View.INVISIBLE);
                    hideOnePixelProgress(false);

                    // A failed first launch starts over from processImage once: first_launch is
                    // cleared, so a second failure does not start it again.
                    if (first_launch) {
                        first_launch = false;
                        processImage();
                    }
                    currentProcessing = null;
                }
                catch (Throwable e) {
                    e.printStackTrace();
                }
            }

            // Forwards the cancellation to processImageCallback, then starts any queued job the
            // same way processImage's handler does: on the smalltemp files that exist, into
            // smalltemp2.
            @Override
            public void onCancelled() {
                if (processImageCallback != null) {
                    processImageCallback.onCancelled();
                }
                if (nextProcessing != null) {
                    List<String> smalltemps = getSmallTempProcessedFileName();
                    List<String> temps = new ArrayList<String>();
                    for (String s : smalltemps) {
                        if (new File(s).exists())
                            temps.add(s);
                    }
                    if (temps.size() != 0)
                        nextProcessing.processPictureAsync(temps, getSmallTempProcessedFileName2());
                    currentProcessing = nextProcessing;
                    nextProcessing = null;
                }
            }

            @Override
            public void onBitmapCreated(Bitmap bitmap) {

            }

            @Override
            public void onBitmapCreatedOpenCV() {

            }
        });
        // Same split as processImage, but on the temp and temp2 files: incremental runs are
        // cancellable, while first-launch and restore runs read the originals.
        if (!first_launch && !restore_launch) {
            imageProcessing.setCancellable(true);

            List<String> tempFiles = getTempProcessedFileName();
            List<String> temps = new ArrayList<String>();
            for (String s : tempFiles) {
                if (new File(s).exists())
                    temps.add(s);
            }
            if (temps.size() != 0) {
                if (currentProcessing != null) {
                    currentProcessing.cancel();
                    nextProcessing = imageProcessing;
                } else {
                    imageProcessing.processPictureAsync(temps, getTempProcessedFileName2());
                    currentProcessing = imageProcessing;
                }
            } else if (currentProcessing != null) {
                restore_launch = true;
                processImage();
            }
        } else {
            List<String> existingFileNames = new ArrayList<String>();
            List<Boolean> existingFileTypes = new ArrayList<Boolean>();
            for (int i = 0; i < originalFileNames.size(); i++) {
                String s = originalFileNames.get(i);
                if (s != null && new File(s).exists()) {
                    existingFileNames.add(s);
                    existingFileTypes.add(originalFileTypes.get(i));
                }
            }
            originalFileNames = existingFileNames;
            originalFileTypes = existingFileTypes;
            if (originalFileNames.size() != 0) {
                imageProcessing.processPictureAsync(originalFileNames, getTempProcessedFileName().get(0));
            } else {
                if (!getResources().getString(R.string.workflow).equals("powercam")) {
                    if (returnToCameraActivity) {
                        if (onReplaceFragment != null) {
                            onReplaceFragment.onReplace("camera", null, null,false,false);
                        }
                    } else {
                        if (onReplaceFragment != null) {
                            onReplaceFragment.onReplace("home", null, null,false,false);
                        }
                    }
                }
            }
        }
    }

    /**
     * Boxed nanosecond timestamps for logging the second stage's elapsed time; processImage2's
     * onStart sets startTime before onSuccess or onFail reads it.
     */
    private Long startTime, endTime;

    /**
     * The display height minus the visible header and panel manager. Example: a 1920-pixel display
     * with a 150-pixel header and a 300-pixel manager gives 1470; a hidden panel counts as 0.
     */
    public int getProcImageViewHeight() {
        int topPanelHeight, bottomPanelHeight;
        if (topPanel.getVisibility() == View.VISIBLE) {
            topPanelHeight = topPanel.getHeight();
        } else {
            topPanelHeight = 0;
        }
        if (manager.getVisibility() == View.VISIBLE) {
            bottomPanelHeight = manager.getHeight();
        } else {
            bottomPanelHeight = 0;
        }
        return getActivity().getWindowManager().getDefaultDisplay().getHeight() - topPanelHeight - bottomPanelHeight;
    }

    public int getProcImageViewWidth() {
        return getActivity().getWindowManager().getDefaultDisplay().getWidth();
    }

    /**
     * A new full-size output path from Utils.getFullFileName, with dots removed from the extension
     * resource (for example ".jpg" becomes "jpg").
     */
    public String getProcessedFileName() {
        return Utils.getFullFileName(getActivity(), getActivity().getString(R.string.photoFolder), getString(R.string.extension).replace(".", ""));
    }

    /**
     * Preview pipeline file names, all in the photo folder with the extension resource: smalltemp
     * and smalltemp2 for the 300x225 stage, temp and temp2 for the preview-size stage. The list
     * methods return a single element.
     */
    public List<String> getTempProcessedFileName() {
        ArrayList<String> fileNames = new ArrayList<String>();
        fileNames.add(Utils.getFolderPath(getActivity(), getActivity().getString(R.string.photoFolder)) + "/" + "temp" + getString(R.string.extension));
        return fileNames;
    }

    public List<String> getSmallTempProcessedFileName() {
        ArrayList<String> fileNames = new ArrayList<String>();
        fileNames.add(Utils.getFolderPath(getActivity(), getActivity().getString(R.string.photoFolder)) + "/" + "smalltemp" + getString(R.string.extension));
        return fileNames;
    }

    public String getTempProcessedFileName2() {
        return Utils.getFolderPath(getActivity(), getActivity().getString(R.string.photoFolder)) + "/" + "temp2" + getString(R.string.extension);
    }

    public String getSmallTempProcessedFileName2() {
        return Utils.getFolderPath(getActivity(), getActivity().getString(R.string.photoFolder)) + "/" + "smalltemp2" + getString(R.string.extension);
    }

    /**
     * Always deletes the temp file. It returns early when the user keeps originals or the screen
     * was not opened from the camera; otherwise it deletes the existing originals flagged true and
     * empties both lists. Example: paths [a, b] with flags [false, true] deletes only b, yet both
     * lists end up empty.
     */
    private void deleteOriginalFiles() {
        List<String> tempFileNames = getTempProcessedFileName();
        for (int i = 0; i < tempFileNames.size(); i++) {
            File file = new File(tempFileNames.get(i));
            if (file.exists()) file.delete();
        }
        tempFileNames.clear();

        if (AppSettings.isSaveOriginal(getActivity()))
            return;
        if (!returnToCameraActivity)
            return;

        try {
            for (int i = 0; i < originalFileNames.size(); i++) {
                // Only originals whose type flag is true are deleted.
                if (i < originalFileTypes.size()) {
                    if (originalFileTypes.get(i)) {
                        File file = new File(originalFileNames.get(i));
                        if (file.exists()) {
                            file.delete();
                        }
                    }
                }
            }
            originalFileNames.clear();
            originalFileTypes.clear();
        }
        catch(Exception e) {
            e.printStackTrace();

            new ExceptionHandler(e, "DeleteOriginalFiles");
        }
    }

    /**
     * Removes temp2, the preview-size result, when leaving through back and in onDestroy.
     */
    private void deleteOldProcessedFile() {
        String oldFileName = getTempProcessedFileName2();
        if (oldFileName != null) {
            File file = new File(oldFileName);
            if (file.exists()) {
                file.delete();
            }
        }
    }

    /**
     * true only when the preview size equals the full size, for example 1200x900 for both.
     */
    private boolean usePreview() {
        int preview_width = AppSettings.getPreviewWidth(getActivity());
        int preview_height = AppSettings.getPreviewHeight(getActivity());
        int full_width = AppSettings.getWidth(getActivity());
        int full_height = AppSettings.getHeight(getActivity());
        return (preview_width == full_width) && (preview_height == full_height);
    }

    // ######################################## SHARE && SAVE #######################################
    private void share() {
        Log.d("processing", "share");
        saveHDImage(new ActionCallback<String>() {
            @Override
            public void onAction(String filename) {

                getActivity().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(filename))));
                share(filename);

                // Hides the save spinner again, since saveHDImage's onSuccess hid the processing
                // spinner in the turboscan workflow.
                final ProgressBar bar = (ProgressBar)root.findViewById(R.id.progressBarSavePhoto);
                bar.setVisibility(View.INVISIBLE);
            }
        }, true, true);
    }

    /**
     * Shares the file through the FileProvider authority built from the package name plus
     * .genericfileprovider, grants the receiver read access, and adds a store link built from the
     * package name to the text.
     */
    private void share(String fileName) {
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        intent.setType("image/jpeg");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Uri outputFileUri = FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".genericfileprovider", new File(fileName));
        intent.putExtra(Intent.EXTRA_STREAM, outputFileUri);
        intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.look_over_here) + " https://play.google.com/store/apps/details?id=" + getActivity().getPackageName());
        startActivity(intent);
    }

    /**
     * Copies the saved file into the MediaStore under DCIM/photoFolder with a date-based name.
     * Example: path /x/out.png gives extension png, yet the MIME type is always image/jpeg; a path
     * with no dot uses the whole path as the extension.
     */
    private Uri copyBitmap(Context context, String path) throws IOException {
        String relativeLocation = Environment.DIRECTORY_DCIM + File.separator + context.getString(R.string.photoFolder);

        String ext = path.substring(path.lastIndexOf(".") + 1);
        final String fileName = Utils.getDateFileName() + "." + ext;

        final ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.Media.RELATIVE_PATH, relativeLocation);

        final ContentResolver resolver = context.getContentResolver();

        OutputStream stream = null;
        Uri uri = null;

        try {
            // On any IOException the inserted row is deleted before the exception is rethrown, and
            // the stream is closed in every case.
            uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                throw new IOException("Failed to create new MediaStore record.");
            }
            stream = resolver.openOutputStream(uri);
            if (stream == null) {
                throw new IOException("Failed to get output stream.");
            }

            Utils.copy(new File(path), stream);
        } catch (IOException e) {
            if (uri != null) {
                // Don't leave an orphan entry in the MediaStore
                resolver.delete(uri, null, null);
            }
            throw e;
        } finally {
            if (stream != null) {
                stream.close();
            }
        }

        return uri;
    }

    /**
     * Runs an HD save with only a toast and no UI block, then makes the file visible to the
     * gallery.
     */
    private void savePhoto() {
        Log.d("processing", "save");
        saveHDImage(new ActionCallback<String>() {
            @Override
            public void onAction(String filename) {

                // From Android 10 (API 29) the file is copied into the MediaStore, and a failed
                // copy is only printed. Older versions ask the media scanner to index the saved
                // file in place.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    try {
                        Uri uri = copyBitmap(self(), filename);
                        getActivity().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    getActivity().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(filename))));
                }
            }
        }, false, false);
    }

    /**
     * Refreshes the grid's adapter when a grid exists; nothing else is hidden here.
     */
    private void hideAds() {
        if (grid != null) {
            grid.updateAdapter();
        }
    }

    @Override
    public void onBitmapLoadError(String errorCode, boolean cancel, String key) {
    }

    /**
     * Back from a start panel takes the exit path. On a locked slider it opens the buy dialog.
     * With holdstickers and an open grid it closes the grid; otherwise it goes up one panel level
     * and clears overlays, crop, focus and face-in-hole.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (manager.getCurrPanel().getPanelName().contains("start")) {
                onBackPressed();
            } else {
                String panelType = manager.getCurrPanel().getPanelType();
                if (panelType.equals("slider_panel")) {
                    sliderLocked = ((SliderPanel) manager.getCurrPanel()).isLocked();
                } else if (panelType.equals("sliders_bars_panel")) {
                    sliderLocked = ((SlidersBarsPanel) manager.getCurrPanel()).isLocked();
                } else {
                    sliderLocked = false;
                }
                if (sliderLocked) {
                    if (manager.getCurrPanel() instanceof SliderPanel) {
                        showBuyDialog(((SliderPanel) manager.getCurrPanel()).getProductIds());
                    }
                    if (manager.getCurrPanel() instanceof SlidersBarsPanel) {
                        showBuyDialog(((SlidersBarsPanel) manager.getCurrPanel()).getProductIds());
                    }
                } else {
                    if (manager.getCurrPanel().getPanelName().contains("holdstickers") && root.findViewById(R.id.launcher_screen_container).getVisibility() == View.VISIBLE) {
                        hideGrid();
                    } else {
                        if (manager.upLevel()) {
                            ((ImageViewDrawableOverlay) mImageView).clearOverlays();
                            disableCrop();
                            disableFocus();
                            disableFaceInHole();
                        } else {
                            Log.d("processing", "BackPressed");
                        }
                    }
                }
            }
        }
        // Always returns false, reporting the key as not consumed even after back has been
        // handled.
        return false;
    }

    /**
     * Recycles the old bitmaps, decodes a thumbnail of path sized to the view, shows it at scale 1
     * and makes a mutable copy for mCanvas. resetView is not read. Any exception is reported and
     * the previous image stays on screen.
     */
    private void createAndConfigurePreview(String path, boolean resetView) {
        try {
            if (mBitmap != null && !mBitmap.isRecycled()) {
                mBitmap.recycle();
            }
            if (mBlurBitmap != null && !mBlurBitmap.isRecycled()) {
                mBlurBitmap.recycle();
            }

            // Before layout the view reports 0x0, so the size falls back to the display width and
            // the display height minus the visible panels.
            int width = mImageView.getWidth();
            int height = mImageView.getHeight();
            mBitmap = Utils.getThumbnailFromPath(path, width <= 0 ? getProcImageViewWidth() : width,
                    height <= 0 ? getProcImageViewHeight() : height);

            if (mPreview != null && !mPreview.isRecycled()) {
                mPreview.recycle();
                mPreview = null;
            }

            // A failed decode leaves mPreview null and the view unchanged.
            if (mBitmap != null) {
                mImageView.setImageBitmap(mBitmap, null, ImageViewTouchBase.ZOOM_INVALID, 1.0f);
                mPreview = BitmapUtils.copy(mBitmap, Bitmap.Config.ARGB_8888);
                mCanvas = new Canvas(mPreview);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            new ExceptionHandler(e, "CreateAndConfigurePreviewError");
        }
    }

    /**
     * Keeps mPreview when it is the displayed bitmap itself.
     */
    protected void recyclePreview() {
        if (mPreview != null && !mPreview.isRecycled() && !mPreview.equals(mBitmap)) {
            mPreview.recycle();
        }
    }

    /**
     * The old preview is recycled only when a different bitmap, or null, replaces it; reset and
     * notify are not read.
     */
    public void onPreviewChanged(Bitmap preview, boolean reset, boolean notify) {
        if (preview == null || !preview.equals(mPreview)) {
            recyclePreview();
        }
        mPreview = preview;
    }

    /**
     * Removes only the first highlight view, and only when at least one sticker is on screen.
     */
    private void onClearCurrent(boolean removeView) {
        if (stickersOnScreen()) {
            onClearCurrent(((ImageViewDrawableOverlay) mImageView).getHighlightViewAt(0), removeView);
        }
    }

    /**
     * The delete listener is cleared before removal, so the removed view cannot call back into the
     * overlay.
     */
    private void onClearCurrent(DrawableHighlightView hv, boolean removeView) {
        Log.d("sticker", "onClearCurrent");
        if (removeView && hv != null) {
            hv.setOnDeleteClickListener(null);
            ((ImageViewDrawableOverlay) mImageView).removeHightlightView(hv);
        }
    }

    private boolean stickersOnScreen() {
        return ((ImageViewDrawableOverlay) mImageView).getHighlightCount() > 0;
    }

    private ImageView backgroundImage;
    private CropImageView mCropImageView;
    public EditText edDummyText;

    /**
     * The face-in-hole view and the drag layer are shown one at a time; disableFaceInHole reverses
     * the pair.
     */
    public void enableFaceInHole() {
        dragLayer.setVisibility(View.INVISIBLE);
        faceInHole.setVisibility(View.VISIBLE);
    }
    public void disableFaceInHole() {
        dragLayer.setVisibility(View.VISIBLE);
        faceInHole.setVisibility(View.INVISIBLE);
    }
    /**
     * Brings back the overlay view and removes the crop view from layout.
     */
    public void disableCrop() {
        mImageView.setVisibility(View.VISIBLE);
        mCropImageView.setVisibility(View.GONE);
    }

    /**
     * The result returns to this fragment under BUY_DIALOG_CODE.
     */
    public void showBuyDialog() {
        Intent buyIntent = new Intent(getActivity(), BuyActivity.class);
        startActivityForResult(buyIntent, BUY_DIALOG_CODE);
    }

    public void showBuyDialog(List<String> productIds) {
        Intent buyIntent = new Intent(getActivity(), BuyActivity.class);
        // productIds must be an ArrayList, or this cast throws ClassCastException.
        buyIntent.putStringArrayListExtra("productIds", (ArrayList<String>) productIds);
        startActivityForResult(buyIntent, BUY_DIALOG_CODE);
    }

    /**
     * A missing store bool resource (identifier 0) counts as false; the same holds for the second
     * store check.
     */
    public boolean isSamsungStoreVersion() {
        int id = getResources().getIdentifier("samsung_store", "bool", getActivity().getPackageName());
        if (id == 0) {
            return false;
        }
        return getResources().getBoolean(id);
    }

    public boolean isAmazonStoreVersion() {
        int id = getResources().getIdentifier("amazon_store", "bool", getActivity().getPackageName());
        if (id == 0) {
            return false;
        }
        return getResources().getBoolean(id);
    }

    /**
     * Stored in the productIds preferences file as ProductIdsCount plus productId0 to
     * productIdN-1. Keys past the count are ignored, and a missing entry reads as an empty string.
     */
    public List<String> getProductIds() {
        SharedPreferences preferences = getActivity().getSharedPreferences("productIds", Context.MODE_PRIVATE);
        List<String> productIds = new ArrayList<String>();
        int length = preferences.getInt("ProductIdsCount", 0);
        for (int i = 0; i < length; i++) {
            productIds.add(preferences.getString("productId" + i, ""));
        }
        return productIds;
    }

    /**
     * commit writes synchronously. Keys left over from a longer earlier list stay in the file but
     * fall outside the new count.
     */
    public void setProductIds(List<String> productIds) {
        SharedPreferences preferences = getActivity().getSharedPreferences("productIds", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("ProductIdsCount", productIds.size());
        for (int i = 0; i < productIds.size(); i++) {
            editor.putString("productId" + i, productIds.get(i));
        }
        editor.commit();
    }

    /**
     * Appends without checking for duplicates, so the same ID can be stored twice.
     */
    public void addProductId(String productID) {
        List<String> productIds = getProductIds();
        productIds.add(productID);
        setProductIds(productIds);
    }

    /**
     * Shows the filtername_ string for text, or nothing when it is missing. The text fades in over
     * 800 ms; when that ends, the fade-out waits its 1500 ms offset and then fades over 800 ms,
     * about 3.1 s in all. This variant never sets toastVisible.
     */
    public void showCustomToast(final String text) {
        int id = getResources().getIdentifier("filtername_" + text, "string", getActivity().getPackageName());
        if (id == 0) {
            return;
        }
        final TextView tvText = (TextView)root.findViewById(R.id.tvToast);
        tvText.setText(id);

        Typeface tf = TypefaceManager.createFromAsset(getActivity().getAssets(), "fonts/BebasNeue.otf");
        tvText.setTypeface(tf);
        tvText.setTextColor(Color.WHITE);
        AlphaAnimation alphaAnim = new AlphaAnimation(0.1f, 1.0f);
        final AlphaAnimation alphaAnimEnd = new AlphaAnimation(1.0f, 0.0f);
        alphaAnim.setDuration(800);
        alphaAnim.setFillAfter(true);
        alphaAnimEnd.setDuration(800);
        alphaAnimEnd.setFillAfter(true);
        alphaAnimEnd.setStartOffset(alphaAnim.getStartOffset() + 1500);
        alphaAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                tvText.setAnimation(alphaAnimEnd);
            }
        });
        tvText.clearAnimation();
        tvText.setAnimation(alphaAnim);
    }

    /**
     * Both short overloads use an 800 ms fade-in with the filter lookup and effects turned on; the
     * two-argument one also closes the progress panel.
     */
    public void showCustomToast(final String text, boolean fillAfter, boolean progressPanel) {
        showCustomToast(text, 800, true, true, fillAfter, progressPanel);
    }

    public void showCustomToast(final String text, boolean fillAfter) {
        showCustomToast(text, 800, true, true, fillAfter, true);
    }

    /**
     * Unlike the fade toasts, this text stays visible until hideProgressToast is called.
     */
    public void showProgressToast(final String text) {
        final TextView tvText = (TextView)root.findViewById(R.id.tvProgressToast);
        tvText.setText(text);
        Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), "fonts/BebasNeue.otf");
        tvText.setTypeface(tf);
        tvText.setTextColor(Color.WHITE);
        tvText.setVisibility(View.VISIBLE);
    }
    public void hideProgressToast() {
        TextView tvText = (TextView)root.findViewById(R.id.tvProgressToast);
        tvText.setVisibility(View.INVISIBLE);
    }
    /**
     * With progressPanel true, the one-pixel progress is cancelled first. With effects true it
     * shows a fade-in only, using either the filtername_ resource (returning early when missing)
     * or the raw text; with effects false it falls back to the single-argument toast.
     */
    public void showCustomToast(final String text, int duration, boolean filter, boolean fillAfter, boolean effects, boolean progressPanel) {
        if (progressPanel) hideOnePixelProgress(true);
        if (effects) {
            TextView tvText = (TextView) root.findViewById(R.id.tvToast);
            if (filter) {
                int id = getResources().getIdentifier("filtername_" + text, "string", getActivity().getPackageName());
                if (id == 0) return;
                toastVisible = true;
                tvText.setText(id);
            }
            else {
                tvText.setText(text);
            }

            Typeface tf = TypefaceManager.createFromAsset(getActivity().getAssets(), "fonts/BebasNeue.otf");
            tvText.setTypeface(tf);
            tvText.setTextColor(Color.WHITE);
            AlphaAnimation alphaAnim = new AlphaAnimation(0.1f, 1.0f);
            alphaAnim.setDuration(duration);
            alphaAnim.setFillAfter(fillAfter);
            tvText.clearAnimation();
            tvText.setAnimation(alphaAnim);
        }
        else {
            showCustomToast(text);
        }
    }

    /**
     * Fades the toast out over 800 ms, but only when a filter-name toast set toastVisible.
     */
    public void hideCustomToast() {
        if (toastVisible) {
            TextView tvText = (TextView) root.findViewById(R.id.tvToast);
            AlphaAnimation alphaAnimEnd = new AlphaAnimation(1.0f, 0.0f);
            alphaAnimEnd.setDuration(800);
            alphaAnimEnd.setFillAfter(true);
            tvText.clearAnimation();
            tvText.setAnimation(alphaAnimEnd);
            toastVisible = false;
        }
    }

    public void selectPhoto() {
        if (onReplaceFragment != null) {
            onReplaceFragment.onSelectPhoto();
        }
    }

    public void selectYourPhoto() {
        if (onReplaceFragment != null) {
            onReplaceFragment.onSelectYourPhoto();
        }
    }

    /**
     * A null intent or missing data is ignored. The image is loaded into the photo folder with
     * this fragment as the completion listener, so BackgroundService receives onBitmapReady.
     */
    public void onYourPhotoSelected(Intent data, boolean newImage) {
        if (data != null && data.getData() != null) {
            Uri imageUri = data.getData();
            final ImageLoader imageLoader = new ImageLoader(getPath());
            imageLoader.load(getActivity(), imageUri, this, newImage);
        }
    }

    public String getPath() {
        return Utils.getFolderPath(getActivity(), getActivity().getString(R.string.photoFolder));
    }

    public Activity self() {
        return getActivity();
    }

    /**
     * Copies the file byte for byte. It returns false after logging an IOException, and true only
     * when both streams were closed.
     */
    private static boolean copyFile(String input, String output) {
        try {
            InputStream in = new FileInputStream(new File(input));
            OutputStream out = new FileOutputStream(new File(output));

            copyFile(in, out);
            in.close();
            out.flush();
            out.close();
            return true;
        }
        catch (IOException e) {
            Log.e("AssetsUtils", "Failed to copy file: " + input, e);
        }
        return false;
    }

    /**
     * Copies through a 1 KB buffer until read returns -1; it neither closes nor flushes the
     * streams.
     */
    private static void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    /**
     * The hdr workflow uses ALGORITHM_GETFIRST and the others ALGORITHM_SCREEN, both with opacity
     * 0.
     */
    public void combineImages() {
        if (getResources().getString(R.string.workflow).equals("hdr")) {
            combineImages(CombinePhotosService.ALGORITHM_GETFIRST, 0);
        } else {
            combineImages(CombinePhotosService.ALGORITHM_SCREEN, 0);
        }
    }

    /**
     * The first call copies originals[0] to temp_orig.jpg and remembers originals[1]. The task
     * then blends the copy with that image and writes the result over originals[0]. Example: [a,
     * b] blends temp_orig (a's copy) with b into a, and afterwards the list is [a].
     */
    public void combineImages(int algorithm, int opacity) {
        CombinePhotosTask combinePhotosTask = new CombinePhotosTask();
        String original = Utils.getFolderPath(getActivity(), getActivity().getString(R.string.photoFolder)) + "/" + "temp_orig" + ".jpg";
        if (combineImagePath.equals("")) {
            copyFile(originalFileNames.get(0), original);
            combineImagePath = originalFileNames.get(1);
        }
        combinePhotosTask.execute(original, combineImagePath, originalFileNames.get(0), algorithm, opacity);
    }

    class CombinePhotosTask extends AsyncTask<Object, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.d("combinephotos", "CombinePhotosTask : onPreExecute()");
        }

        @Override
        protected Void doInBackground(Object... params) {
            // Parameters are positional: first image copy, second image, output path, algorithm,
            // opacity. The casts fail if callers pass them in another order.
            ImageProcessing.combinePhotos((String)params[0], (String)params[1], (String)params[2], (Integer)params[3], (Integer)params[4]);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Drops the blended-in second image, then starts a full first-launch render of the
            // combined file.
            if (originalFileNames.size() > 1) {
                originalFileNames.remove(1);
            }
            first_launch = true;
            processImage();
        }
    }

    public void disableFocus() {
    }

    /**
     * true until the first processImage2 result or failure, and set again after combining. While
     * true, renders start from the originals and leave out the perspective, watermark and
     * post-processing filters.
     */
    private boolean first_launch = true;
    /**
     * Set when a render finds no temp input while a job is running, which sends later renders back
     * to the originals.
     */
    private boolean restore_launch = false;

    private ImageView imgRevert;
    private ImageView imgShowOriginal;

    List<String> stickerProductIds = new ArrayList<String>();
    List<String> cropProductIds = new ArrayList<String>();

    private FocusImageView mFocusImageView;
    private FocusFilter focusFilter;
    private CropFilter cropFilter;
    private PerspectiveTransformFilter perspectiveFilter;
    private Preset cameraPreset;
    private View dragLayer;

    @Override
    public boolean acceptDrop(DragControllerService.DragSource source, int x, int y,
                              int xOffset, int yOffset, DragView dragView, Object dragInfo) {
        // Accepts only drags whose source is this fragment; onDrop does nothing with them.
        return source == this;
    }

    @Override
    public void onDrop(DragControllerService.DragSource source, int x, int y, int xOffset, int yOffset,
                       DragView dragView, Object dragInfo) {
    }

    private ProgressDialog progressBar;

    /**
     * Animates the thin horizontal progress bar while a preview renders. It advances quickly to
     * the midpoint and slowly after it, switches to fast steps once animateTail is called, and
     * shows step toasts at set percentages. showOnePixelProgress starts it, and
     * hideOnePixelProgress ends or speeds it up.
     */
    public class ProgressTask extends AsyncTask<Void, Integer, Void> {
        Long progressBarStartTime, progressBarEndTime;
        /**
         * Derived values: stop_point 500/2 = 250, progress_duration 750/250 = 3 ms per step,
         * slow_progress_duration 30000/250 = 120 ms per step, quick_progress_duration 500/500 = 1
         * ms per step. All are integer divisions.
         */
        int max_value = 500,
                stop_point = max_value / 2,
                duration_first_interval = 750,
                duration_second_interval = 30000,
                duration_tail = 500,
                progress_duration = duration_first_interval / stop_point,
                slow_progress_duration = duration_second_interval / (max_value - stop_point),
                quick_progress_duration = duration_tail / max_value;
        boolean cancelled = false;

        private boolean finished = false;
        private boolean animateTail = false;

        public ProgressTask() {
            progressBarEndTime = progressBarStartTime = 0L;
        }

        public void animateTail() {
            animateTail = true;
        }

        public boolean isFinished() {
            return finished;
        }

        @Override
        protected void onPreExecute() {
            Log.d("progressBarHorProcess", "onPreExecute");
            progressBarHorProcessing.setProgress(0);
            progressBarHorProcessing.setMax(max_value);
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            progressBarStartTime = System.nanoTime();
            // Each pass measures the milliseconds since the previous pass and converts them into
            // steps for the current phase; the increment is floored at 1, so every pass advances
            // at least one step. Example: 9 ms before the midpoint gives 9/3 = 3 steps.
            while (progressBarHorProcessing.getProgress() < max_value) {
                try {
                    if (isCancelled()) {
                        cancelled = true;
                        publishProgress(1);
                        return null;
                    }
                    progressBarEndTime = System.nanoTime();
                    Long elapsedTime = (progressBarEndTime - progressBarStartTime) / 1000000;
                    progressBarStartTime = System.nanoTime();
                    int increment = 0;
                    if (progressBarHorProcessing.getProgress() < stop_point) {
                        if (animateTail) {
                            increment = (int) (elapsedTime / quick_progress_duration);
                            if (increment == 0) increment = 1;
                            publishProgress(increment);
                        }
                        else {
                            increment = (int) (elapsedTime / progress_duration);
                            if (increment == 0) {
                                increment = 1;
                            }
                            publishProgress(increment);
                        }
                    } else {
                        if (animateTail) {
                            increment = (int) (elapsedTime / quick_progress_duration);
                            if (increment == 0) increment = 1;
                            publishProgress(increment);
                        }
                        else {
                            increment = (int) (elapsedTime / slow_progress_duration);
                            if (increment == 0) increment = 1;
                            publishProgress(increment);
                        }
                    }
                    // The loop sleeps progress_duration (3 ms) in every phase; an interrupt, such
                    // as cancel(true), ends the loop.
                    Thread.sleep(progress_duration);

                } catch (InterruptedException e) {
                    break;
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            if (cancelled) {
                progressBarHorProcessing.setProgress(0);
            } else {
                progressBarHorProcessing.incrementProgressBy(values[0]);

                // Percent of the 500-step range in integer arithmetic, so a toast appears only
                // while the progress sits in its exact band. Example: progress 100 to 104 gives 20
                // and shows step1, but a jump from 99 to 105 skips it.
                int cur_progress = (progressBarHorProcessing.getProgress() * 100) / max_value;
                if (cur_progress == 20) {
                    showCustomToast("step1", 0, true, true, true, false);
                }
                if (cur_progress == 40) {
                    showCustomToast("step2", 0, true, true, true, false);
                }
                if (cur_progress == 60) {
                    showCustomToast("step3", 0, true, true, true, false);
                }
                if (cur_progress == 80) {
                    showCustomToast("step4", 0, true, true, true, false);
                }
                if (cur_progress == 90) {
                    showCustomToast("step5", 0, true, true, true, false);
                }
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            // A tail-animated or cancelled run ends at 0; a run that finished on its own fills the
            // bar to 500.
            finished = true;
            Log.d("progressBarHorProcess", "onPostExecute");
            if (animateTail || cancelled)
                progressBarHorProcessing.setProgress(0);
            else {
                progressBarHorProcessing.setProgress(max_value);
            }
            hideCustomToast();
        }

        @Override
        protected void onCancelled() {
            progressBarHorProcessing.setProgress(0);
            hideCustomToast();

            super.onCancelled();
        }
    }

    private ProgressBar progressBarProcessing;
    private ProgressTask progressTask;
    private ImageView imgFullLockScreen;
    private boolean progressAnimEnded = false;
    private boolean showProgressTail = false;

    /**
     * Does nothing on the first launch. Otherwise any unfinished task is cancelled and a new one
     * starts on the thread-pool executor, so runs never overlap.
     */
    private void showOnePixelProgress() {
        if (!first_launch) {
            if (progressTask == null) {
                progressTask = new ProgressTask();
                progressTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                if (!progressTask.isFinished()) {
                    progressTask.cancel(true);
                }
                progressTask = new ProgressTask();
                progressTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    /**
     * A finished task just resets the bar. An unfinished one is cancelled when the panel is forced
     * closed; otherwise it is switched to the quick tail, after which it resets the bar to 0.
     */
    private void hideOnePixelProgress(boolean forcePanelClosed) {
        Log.d("onepixelprogressbar", "hideOnePixelProgress()");
        if (progressTask != null) {
            if (progressTask.isFinished()) {
                progressBarHorProcessing.setProgress(0);
            }
            else {
                if (forcePanelClosed) {
                    Log.d("onepixelprogressbar", "progressTask.cancel(true);");
                    progressTask.cancel(true);
                }
                else {
                    progressTask.animateTail();
                }
            }
        }
    }

    private ProgressBar progressBarHorProcessing;

    private GridPagerPanel grid = null;
}
