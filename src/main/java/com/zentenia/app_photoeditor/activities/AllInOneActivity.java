/*
 * Hosts the app's editing screens as fragments in one container and routes navigation, picker,
 * camera and permission results between them. Fragments call back through OnReplaceFragment.
 * onReplace adds the requested screen by tag and, for most screens, removes the choose_processing
 * screen in the same transaction, while onBack pops or removes the top screen. Gallery and camera
 * results come back through onActivityResult, which hands the data to the home or
 * choose_processing fragment only while that fragment is visible, or calls onReplace with the
 * screen name that the camera activity returns. Interstitial placements are loaded once Unity Ads
 * finishes initializing, and each placement's readiness is kept as a boolean setting that
 * displayInterstitialAd reads and clears.
 */
package com.zentenia.app_photoeditor.activities;

import android.Manifest;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.ext.SdkExtensions;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.ixvoro.photo.app.cutpastephoto.R;
import com.unity3d.ads.IUnityAdsInitializationListener;
import com.unity3d.ads.IUnityAdsLoadListener;
import com.unity3d.ads.IUnityAdsShowListener;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.UnityAdsShowOptions;
import com.unity3d.services.banners.BannerErrorInfo;
import com.unity3d.services.banners.BannerView;
import com.unity3d.services.banners.UnityBannerSize;
import com.zentenia.lib.ExceptionHandler;
import com.zentenia.lib.MarketingHelper;
import com.zentenia.lib.SettingsHelper;
import com.zentenia.util.PermissionUtils;

public class AllInOneActivity extends AppCompatActivity implements OnReplaceFragment, IUnityAdsInitializationListener {

    /**
     * Activity request code for the gallery picker; onActivityResult sends its result to the
     * visible home screen.
     */
    public static final int SELECT_PHOTO = 100;
    /**
     * Request code for the plain picker started by onSelectYourPhoto; its result goes to the
     * visible choose_processing screen.
     */
    public static final int SELECT_YOUR_PHOTO = 101;
    /**
     * Request code for CameraPreviewActivity; its result names the next screen for onReplace.
     */
    public static final int CAMERA_REQUEST_CODE = 1000;
    /**
     * True between onResume and onPause. The field is static, so it is shared by every instance of
     * this activity.
     */
    public static boolean active = false;
    /**
     * Created only when ads are not hidden, so it stays null otherwise and onDestroy checks for
     * that.
     */
    private BannerView banner;
    /** The one back stack listener that onReplace keeps registered. */
    private FragmentManager.OnBackStackChangedListener backStackListener;

    static { try { System.loadLibrary("processing"); } catch (Error e) {e.printStackTrace();} }
    /**
     * Storage permission asked for below API 33; permissions() returns it.
     */
    public static String[] storage_permissions = new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * API 33 and later ask for READ_MEDIA_IMAGES instead of WRITE_EXTERNAL_STORAGE.
     */
    public static String[] storage_permissions_33 = new String[] {Manifest.permission.READ_MEDIA_IMAGES};
    /**
     * Camera plus storage, returned by permissions2() below API 33.
     */
    public static String[] storage_permissions2 = new String[] {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    public static String[] storage_permissions2_33 = new String[] {Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES};

    private boolean gameStarted = false;
    private boolean stopped;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        // The layout must contain fragment_container for the fragments and adViewContainer for the
        // banner.
        setContentView(R.layout.activity_allinone);

        FragmentManager fragmentManager = getSupportFragmentManager();
        // The splash screen goes in without a back stack entry, so onBack removes it rather than
        // popping it.
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        SplashFragment splashFragment = new SplashFragment();

        // default fragment
        fragmentTransaction.add(R.id.fragment_container, splashFragment, "splash");
        fragmentTransaction.commit();
        // This activity is the initialization listener, so onInitializationComplete starts the
        // interstitial loads. Test mode comes from a boolean resource.
        UnityAds.initialize(this, getString(R.string.adUnityGameId), getResources().getBoolean(R.bool.test_unity_ads), this );

        // The banner is built and loaded only when IsAdsHidden is false; its placement is
        // Banner_Android at 320 by 50.
        if(!IsAdsHidden()) {
            banner = new BannerView(this, "Banner_Android", new UnityBannerSize(320, 50));
            banner.setListener(bannerListener);
            RelativeLayout adContainerView = (RelativeLayout) findViewById(R.id.adViewContainer);
            LoadBannerAd(banner,adContainerView);
        }
    }

    @Override
    public void onBack() {
        // Pops the back stack when it has entries; otherwise the top fragment in the container is
        // removed.
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment top = fragmentManager.findFragmentById(R.id.fragment_container);
        if (fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStack();
        } else if (top != null) {
            // onReplace adds no back stack entries: the top screen is removed, which shows the
            // one under it.
            fragmentManager.beginTransaction().remove(top).commit();
        }
    }

    @Override
    public void onFinish() {
        finish();
    }

    /**
     * Back is passed to the top fragment when it is one of the listed editor types. super is not
     * called, so for any other top fragment, such as home or splash, this method does nothing.
     */
    @Override
    public void onBackPressed() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentById(R.id.fragment_container);
        if (fragment instanceof ChooseProcessingFragment) ((ChooseProcessingFragment) fragment).onBackPressed();
        else if (fragment instanceof BackgroundEraserFragment) ((BackgroundEraserFragment) fragment).onBackPressed();
        else if (fragment instanceof BackgroundManualEraserFragment) ((BackgroundManualEraserFragment) fragment).onBackPressed();
        else if (fragment instanceof ColorTouchFragment) ((ColorTouchFragment) fragment).onBackPressed();
        else if (fragment instanceof BlurCameraFragment) ((BlurCameraFragment) fragment).onBackPressed();
        else if (fragment instanceof WarpFragment) ((WarpFragment) fragment).onBackPressed();
        else if (fragment instanceof MarkImageFragment) ((MarkImageFragment) fragment).onBackPressed();
    }

    /**
     * Builds a single transaction for the named screen and commits it once at the end; a name that
     * matches no branch commits an empty transaction. No branch calls addToBackStack, so screens
     * pile up in the container and onBack removes them.
     */
    @Override
    public void onReplace(String screen, String path, Parcelable[] imgUris, boolean startFromCamera, boolean returnToCameraActivity) {
        final FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentManager.OnBackStackChangedListener listener = new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
            }
        };
        // The listener of the previous call is replaced, so only one stays registered.
        if (backStackListener != null) fragmentManager.removeOnBackStackChangedListener(backStackListener);
        backStackListener = listener;
        fragmentManager.addOnBackStackChangedListener(listener);
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        // Splash and home each add a fresh fragment and drop choose_processing, so that screen
        // does not stay underneath.
        if (screen.equals("splash")) {
            SplashFragment splashFragment = new SplashFragment();
            fragmentTransaction.add(R.id.fragment_container, splashFragment, "splash");

            ChooseProcessingFragment chooseProcessingFragment = (ChooseProcessingFragment) getSupportFragmentManager().findFragmentByTag("choose_processing");
            if (chooseProcessingFragment != null) {
                fragmentTransaction.remove(chooseProcessingFragment);
            }
        } else if (screen.equals("home")) {
            HomeScreenFragment homeFragment = new HomeScreenFragment();
            fragmentTransaction.add(R.id.fragment_container, homeFragment, "home");

            ChooseProcessingFragment chooseProcessingFragment = (ChooseProcessingFragment) getSupportFragmentManager().findFragmentByTag("choose_processing");
            if (chooseProcessingFragment != null) {
                fragmentTransaction.remove(chooseProcessingFragment);
            }
        } else if (screen.equals("camera")) {
            // The camera is a separate activity, so this branch adds no fragment; it only removes
            // choose_processing. The camera's answer arrives in onActivityResult as
            // CAMERA_REQUEST_CODE.
            startActivityForResult(new Intent(this, CameraPreviewActivity.class), CAMERA_REQUEST_CODE);

            ChooseProcessingFragment chooseProcessingFragment = (ChooseProcessingFragment) getSupportFragmentManager().findFragmentByTag("choose_processing");
            if (chooseProcessingFragment != null) {
                fragmentTransaction.remove(chooseProcessingFragment);
            }
        } else if (screen.equals("choose_processing")) {
            // Only this branch reads the Uris before building its fragment.
            Log.d("pathes", "imgUris onReplace = " + imgUris[0] );
            // Only choose_processing receives returnToCameraActivity; the editor screens get
            // startFromCamera alone.
            ChooseProcessingFragment chooseProcessingFragment = ChooseProcessingFragment.newInstance(imgUris, startFromCamera, returnToCameraActivity);
            fragmentTransaction.add(R.id.fragment_container, chooseProcessingFragment, "choose_processing");
        } else if (screen.equals("color")) {
            ColorTouchFragment colorFragment = ColorTouchFragment.newInstance(imgUris, startFromCamera);
            fragmentTransaction.add(R.id.fragment_container, colorFragment, "color");

            ChooseProcessingFragment chooseProcessingFragment = (ChooseProcessingFragment) getSupportFragmentManager().findFragmentByTag("choose_processing");
            if (chooseProcessingFragment != null) {
                fragmentTransaction.remove(chooseProcessingFragment);
            }
        } else if (screen.equals("blur")) {
            BlurCameraFragment blurFragment = BlurCameraFragment.newInstance(imgUris, startFromCamera);
            fragmentTransaction.add(R.id.fragment_container, blurFragment, "blur");

            ChooseProcessingFragment chooseProcessingFragment = (ChooseProcessingFragment) getSupportFragmentManager().findFragmentByTag("choose_processing");
            if (chooseProcessingFragment != null) {
                fragmentTransaction.remove(chooseProcessingFragment);
            }
        } else if (screen.equals("background_eraser")) {
            BackgroundEraserFragment backgroundEraserFragment = BackgroundEraserFragment.newInstance(imgUris, startFromCamera);
            fragmentTransaction.add(R.id.fragment_container, backgroundEraserFragment, "background_eraser");

            ChooseProcessingFragment chooseProcessingFragment = (ChooseProcessingFragment) getSupportFragmentManager().findFragmentByTag("choose_processing");
            if (chooseProcessingFragment != null) {
                fragmentTransaction.remove(chooseProcessingFragment);
            }
        } else if (screen.equals("background_manual_eraser")) {
            BackgroundManualEraserFragment backgroundManualEraserFragment = BackgroundManualEraserFragment.newInstance(imgUris, startFromCamera);
            fragmentTransaction.add(R.id.fragment_container, backgroundManualEraserFragment, "background_manual_eraser");

            ChooseProcessingFragment chooseProcessingFragment = (ChooseProcessingFragment) getSupportFragmentManager().findFragmentByTag("choose_processing");
            if (chooseProcessingFragment != null) {
                fragmentTransaction.remove(chooseProcessingFragment);
            }
        }
        // commit schedules the change on the main thread, so the new fragment is not findable by
        // tag until the transaction runs.
        fragmentTransaction.commit();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only a visible fragment gets the key, and home only while it is the top screen.
        // choose_processing is checked before home, so it wins when both are visible. Otherwise the
        // default handling runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            ChooseProcessingFragment chooseProcessingFragment = (ChooseProcessingFragment) getSupportFragmentManager().findFragmentByTag("choose_processing");
            if (chooseProcessingFragment != null && chooseProcessingFragment.isVisible()) {
                return chooseProcessingFragment.onKeyDown(keyCode, event);
            }

            HomeScreenFragment homeFragment = (HomeScreenFragment) getSupportFragmentManager().findFragmentByTag("home");
            if (homeFragment != null && homeFragment.isVisible() && homeFragment == fragmentManager.findFragmentById(R.id.fragment_container)) {
                return homeFragment.onKeyDown(keyCode, event);
            }
        }

        // Any key other than back, or back with neither screen visible, gets the default handling.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onNeedShowInterstitial(String type) {
        // The type string is used directly as the placement id.
        displayInterstitialAd(type);
    }

    /**
     * Uses the system photo picker when isPhotoPickerAvailable allows it, and otherwise falls back
     * to ACTION_PICK on external images. The result returns as SELECT_PHOTO.
     */
    @Override
    public void onSelectPhoto() {
        try {
            Intent photoPickerIntent = new Intent(MediaStore.ACTION_PICK_IMAGES, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            if (!isPhotoPickerAvailable()) {
                photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            }
            photoPickerIntent.setType("image/*");
            startActivityForResult(photoPickerIntent, AllInOneActivity.SELECT_PHOTO);
        } catch (Exception e) {
            e.printStackTrace();
            new ExceptionHandler(e, "selectPhoto");
        }
    }

    /**
     * For example, SDK 33 gives READ_MEDIA_IMAGES only, and SDK 30 gives WRITE_EXTERNAL_STORAGE.
     */
    public static String[] permissions() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU? storage_permissions_33 : storage_permissions;
    }

    public static String[] permissions2() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU? storage_permissions2_33 : storage_permissions2;
    }

    /**
     * API 33 and later always have ACTION_PICK_IMAGES. From API 30 it depends on the R extension
     * level being at least 2; for example, SDK 31 at extension 1 returns false, and onSelectPhoto
     * then uses ACTION_PICK.
     */
    private boolean isPhotoPickerAvailable(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return true;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return SdkExtensions.getExtensionVersion(Build.VERSION_CODES.R) >= 2;
        } else {
            return false;
        }
    }

    @Override
    public void onSelectYourPhoto() {
        try {
            // Uses no content Uri and no picker check. The result returns as SELECT_YOUR_PHOTO,
            // and errors use the same selectPhoto tag.
            Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
            photoPickerIntent.setType("image/*");
            startActivityForResult(photoPickerIntent, AllInOneActivity.SELECT_YOUR_PHOTO);
        } catch (Exception e) {
            e.printStackTrace();
            new ExceptionHandler(e, "selectPhoto");
        }
    }

    @Override
    protected void onDestroy() {
        // The banner holds this activity, so it is released with it.
        if (banner != null) banner.destroy();
        super.onDestroy();
    }

    @Override
    public void onResume() {
        AllInOneActivity.active = true;
        super.onResume();
    }

    @Override
    public void onPause() {
        AllInOneActivity.active = false;
        super.onPause();
    }

    /**
     * Ads stay hidden when the show_ads resource is false. Otherwise they are hidden for a full
     * build or during the trial. Example: show_ads true, a package name without "full" and no
     * trial gives false, so ads show.
     */
    public boolean IsAdsHidden(){
        if(!getResources().getBoolean(R.bool.show_ads)){
            return true;
        }else {
            return isFullVersion() || MarketingHelper.isTrialPeriod(this);
        }
    }

    private boolean isFullVersion() {
        // The full version is detected only by the package name containing "full".
        return getPackageName().contains("full");
    }

    public void displayInterstitialAd(String adNameType) {
        // The flag is keyed by placement id and set only by a successful load, so an unloaded
        // placement is never shown.
        boolean isLoadAd = SettingsHelper.getBoolean(this,adNameType,false);
        if(isLoadAd) {
            if (!IsAdsHidden()) {
                // No show listener is passed, so the outcome of the show is not observed.
                UnityAds.show(this, adNameType, new UnityAdsShowOptions(), null);
                // A shown ad is used up: its placement counts as not loaded until it loads again.
                SettingsHelper.setBoolean(this, adNameType, false);
                // The same placement is requested again at once; only a successful load sets its
                // flag back to true, and a failed load leaves it false, so later calls show
                // nothing.
                UnityAds.load(adNameType, new IUnityAdsLoadListener() {
                    @Override
                    public void onUnityAdsAdLoaded(String placementId) {
                        SettingsHelper.setBoolean(AllInOneActivity.this, placementId, true);
                    }
                    @Override
                    public void onUnityAdsFailedToLoad(String placementId, UnityAds.UnityAdsLoadError error, String message) {
                    }
                });
            }
        }
    }

    @Override
    public void onInitializationComplete() {
        IUnityAdsLoadListener loadListener = new IUnityAdsLoadListener() {
            @Override
            public void onUnityAdsAdLoaded(String placementId) {
                SettingsHelper.setBoolean(AllInOneActivity.this,placementId,true);
            }
            @Override
            public void onUnityAdsFailedToLoad(String placementId, UnityAds.UnityAdsLoadError error, String message) {

            }
        };

        // Flags are persisted, so they are cleared before loading; otherwise a true left from an
        // earlier run would allow a show before this run's load finishes.
        SettingsHelper.setBoolean(this,"video",false);
        SettingsHelper.setBoolean(this,"back",false);
        SettingsHelper.setBoolean(this,"save",false);
        SettingsHelper.setBoolean(this,"share",false);

        // Each successful load sets its own placement's flag to true, and a failure leaves it
        // false.
        UnityAds.load("video",loadListener);
        UnityAds.load("back",loadListener);
        UnityAds.load("save",loadListener);
        UnityAds.load("share",loadListener);
    }

    @Override
    public void onInitializationFailed(UnityAds.UnityAdsInitializationError error, String message) {

    }

    /**
     * The load is started before the view is added; the listener only logs the outcome.
     */
    public void LoadBannerAd(BannerView banner, RelativeLayout adContainerView) {
        banner.load();
        adContainerView.addView(banner);
    }

    /**
     * Every callback only logs the placement id and, for a failure, the error code and message.
     */
    private BannerView.IListener bannerListener = new BannerView.IListener() {
        @Override
        public void onBannerLoaded(BannerView bannerAdView) {
            // Called after banner is loaded.
            Log.v("UnityAdsBanner", "onBannerLoaded: " + bannerAdView.getPlacementId());
        }

        @Override
        public void onBannerFailedToLoad(BannerView bannerAdView, BannerErrorInfo errorInfo) {
            // Called if banner failed to load.
            Log.e("UnityAdsBanner", "Unity Ads failed to load banner for " + bannerAdView.getPlacementId() + " with error: [" + errorInfo.errorCode + "] " + errorInfo.errorMessage);

        }

        @Override
        public void onBannerClick(BannerView bannerAdView) {
            // Called if banner is clicked.
            Log.v("UnityAdsBanner", "onBannerClick: " + bannerAdView.getPlacementId());

        }

        @Override
        public void onBannerLeftApplication(BannerView bannerAdView) {
            // Called if user leaves the app.
            Log.v("UnityAdsBanner", "onBannerLeftApplication: " + bannerAdView.getPlacementId());
        }
    };

    /**
     * Shows a placement as soon as it loads, reporting to showListener.
     */
    private IUnityAdsLoadListener loadListener = new IUnityAdsLoadListener() {
        @Override
        public void onUnityAdsAdLoaded(String placementId) {
            UnityAdsShowOptions options = new UnityAdsShowOptions();
            UnityAds.show(AllInOneActivity.this, placementId, options, showListener);
        }

        @Override
        public void onUnityAdsFailedToLoad(String placementId, UnityAds.UnityAdsLoadError error, String message) {

        }
    };

    /**
     * All callbacks have empty bodies, so show start, click, completion and failure have no
     * effect.
     */
    private IUnityAdsShowListener showListener = new IUnityAdsShowListener() {
        @Override
        public void onUnityAdsShowStart(String placementId) {

        }

        @Override
        public void onUnityAdsShowClick(String placementId) {

        }

        @Override
        public void onUnityAdsShowComplete(String placementId, UnityAds.UnityAdsShowCompletionState state) {

        }

        @Override
        public void onUnityAdsShowFailure(String placementId, UnityAds.UnityAdsShowError error, String message) {

        }
    };

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Both handlers run on every result, each told whether the request code is its own: the
        // gallery code retries photo selection on a visible home screen, the camera code opens the
        // camera. Permission request codes are separate from activity request codes, so the camera
        // code here does not clash with SELECT_PHOTO.
        PermissionUtils.onRequestPermissionsResult(requestCode==HomeScreenFragment.REQUEST_BUTTON_GALLERY, grantResults, new Runnable() {
            @Override
            public void run() {
                try {
                    HomeScreenFragment homeFragment = (HomeScreenFragment) getSupportFragmentManager().findFragmentByTag("home");
                    if (homeFragment != null && homeFragment.isVisible()) {
                        homeFragment.selectPhoto();
                    }
                } catch (Throwable t) {}
            }
        }, new Runnable() {
            @Override
            public void run() {
                PermissionUtils.showPermissionDialog(AllInOneActivity.this);
                Toast.makeText(AllInOneActivity.this, "Did not get the necessary authority", Toast.LENGTH_SHORT).show();
            }
        });
        PermissionUtils.onRequestPermissionsResult(requestCode==HomeScreenFragment.REQUEST_BUTTON_CAMERA, grantResults, new Runnable() {
            @Override
            public void run() {
                try {
                    onReplace("camera", null, null, false, false);
                } catch (Throwable t) {}
            }
        }, new Runnable() {
            @Override
            public void run() {
                PermissionUtils.showPermissionDialog(AllInOneActivity.this);
                Toast.makeText(AllInOneActivity.this, "Did not get the necessary authority", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Each request code is checked on its own, and a result other than RESULT_OK is ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == SELECT_PHOTO && resultCode == RESULT_OK) {
            HomeScreenFragment homeFragment = (HomeScreenFragment) getSupportFragmentManager().findFragmentByTag("home");
            if (homeFragment != null && homeFragment.isVisible()) {
                homeFragment.onPhotoSelected(data);
            }
        }
        if (requestCode == SELECT_YOUR_PHOTO && resultCode == RESULT_OK) {
            ChooseProcessingFragment chooseProcessingFragment = (ChooseProcessingFragment) getSupportFragmentManager().findFragmentByTag("choose_processing");
            if (chooseProcessingFragment != null && chooseProcessingFragment.isVisible()) {
                chooseProcessingFragment.onYourPhotoSelected(data, true);
            }
        }
        // The extras supply the screen name and the Uris. returnToCameraActivity from the extra is
        // passed as startFromCamera, and true is passed as returnToCameraActivity. For example,
        // replace_fragment "choose_processing" adds a ChooseProcessingFragment built from those
        // Uris.
        if (requestCode == CAMERA_REQUEST_CODE && resultCode == RESULT_OK) {
            onReplace(data.getStringExtra("replace_fragment"), null, data.getParcelableArrayExtra("imgUris"), data.getBooleanExtra("returnToCameraActivity", false), true);
        }
    }
}
