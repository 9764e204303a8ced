/*
 * Runs the app's home screen: animated entry buttons, a slide-out settings panel backed by
 * AppSettings, and the start of the photo-picking flow. The hosting activity must implement
 * OnReplaceFragment, and every screen change is requested through it. The camera and gallery
 * buttons first ask for permissions, then call the host. A picked image arrives through
 * onPhotoSelected and is loaded by ImageLoader with this fragment as listener, so onStartLoad,
 * onBitmapReady or onBitmapLoadError follow. onBitmapReady collects the path and hands the list to
 * the host. The settingsOpenned flag is shared by the settings button and the touch overlay.
 */
package com.zentenia.app_photoeditor.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ixvoro.photo.app.cutpastephoto.R;
import com.nineoldandroids.animation.ObjectAnimator;
import com.zentenia.camera.AppSettings;
import com.zentenia.core.Utils;
import com.zentenia.gallery.ImageLoadTask;
import com.zentenia.gallery.ImageLoader;
import com.zentenia.lib.ExceptionHandler;
import com.zentenia.util.Consent;
import com.zentenia.util.PermissionUtils;

import java.util.ArrayList;
import java.util.List;

public class HomeScreenFragment extends Fragment implements ImageLoadTask.OnCompleteListener {

	/**
	 * Images collected for the next screen; startNextActivity empties it after each hand-off, so
	 * each hand-off carries only images added since the previous one.
	 */
	private List<Uri> selectedImages = new ArrayList<Uri>();
	
	private RelativeLayout full_screen;
	private View settingsPanel;
	/**
	 * Request codes passed to PermissionUtils.askPermission for the camera and gallery buttons.
	 */
	public static final int REQUEST_BUTTON_CAMERA = 100;
	public static final int REQUEST_BUTTON_GALLERY = 110;
	private ImageButton btnTakePhoto;
	private ImageButton btnLoadFromGallery;
	private ImageButton btnSettings;
	private ImageButton btnMoreGooglePlay;
	private Context mContext;
	private static Uri outputFileUri;
	/**
	 * Coordinate, in pixels, that a forwarded touch is moved to so it lands inside the settings
	 * button.
	 */
	private static final int touchPos = 5;
	private ImageView imgTouchScreen;
	/**
	 * True while the panel is slid open; the settings button toggles it and the touch overlay only
	 * forwards events while it is set.
	 */
	private boolean settingsOpenned = false;
	/**
	 * Slide distance for the settings panel in pixels, computed in onCreateView.
	 */
	private int settingsDiv = 0;
	private View root;
    private CheckBox btnSettingsHd;
    private CheckBox btnSettingsSave;
    private CheckBox btnSettingsSquare;
    private CheckBox btnSettingsGenerateMovie;
    private SeekBar sbSettingsFramesNumber;
    private TextView tvSettingsFramesNumber;
    private View btnWithdrawConsent;
    private View containerWithdraw;

    /**
     * Host callback set in onAttach; methods still check it for null before use.
     */
    private OnReplaceFragment onReplaceFragment;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		Log.d("Lifecycle", "OnAttach");
		// Fails fast with ClassCastException if the host cannot receive screen-change requests.
		if (context instanceof OnReplaceFragment) {
			onReplaceFragment = (OnReplaceFragment) context;
		} else {
			throw new ClassCastException(context.toString()
					+ " must implement OnReplaceFragment");
		}
	}
	
	public static HomeScreenFragment newInstance(Parcelable[] uris, boolean startFromCamera) {
		HomeScreenFragment f = new HomeScreenFragment();

	    // Stores the URIs under "uris" and the camera flag under "start_from_camera" in the
	    // fragment arguments, so they survive recreation of the fragment.
	    Bundle args = new Bundle();
	    args.putParcelableArray("uris", uris);
	    args.putBoolean("start_from_camera", startFromCamera);
	    f.setArguments(args);

	    return f;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
		
		root = inflater.inflate(R.layout.activity_home_screen,
				container, false);
		
		full_screen = (RelativeLayout) root.findViewById(R.id.full_screen);
		settingsPanel = root.findViewById(R.id.settingsPanel);
		btnTakePhoto = (ImageButton) root.findViewById(R.id.btnTakePhoto);
		btnLoadFromGallery = (ImageButton) root.findViewById(R.id.btnLoadFromGallery);
		btnSettings = (ImageButton) root.findViewById(R.id.btnSettings);
		btnMoreGooglePlay = (ImageButton) root.findViewById(R.id.btnMoreGooglePlay);
		
		btnSettingsHd = (CheckBox) root.findViewById(R.id.btnSettingsHd);
		btnSettingsSave = (CheckBox) root.findViewById(R.id.btnSettingsSave);
		btnSettingsSquare = (CheckBox) root.findViewById(R.id.btnSettingsSquare);
		btnSettingsGenerateMovie = (CheckBox) root.findViewById(R.id.btnSettingsGenerateMovie);
		sbSettingsFramesNumber = (SeekBar) root.findViewById(R.id.sbSettingsFramesNumber);
		tvSettingsFramesNumber = (TextView) root.findViewById(R.id.tvSettingsFramesNumber);
        btnWithdrawConsent = root.findViewById(R.id.btnWithdrawConsent);
        containerWithdraw = root.findViewById(R.id.containerWithdraw);

		imgTouchScreen = (ImageView) root.findViewById(R.id.imgTouchScreen);
		
		
		DisplayMetrics metrics = new DisplayMetrics();
	    getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
	    // Both branches give three quarters of the screen width, e.g. 1080 px wide gives 810 px.
	    settingsDiv = (metrics.widthPixels>metrics.heightPixels)?metrics.widthPixels*3/4:metrics.widthPixels*3/4;
	    
		btnTakePhoto.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

                // The camera screen is opened only from the Runnable passed to askPermission. Any
                // Throwable raised while switching is logged and reported.
                PermissionUtils.askPermission(getActivity(), AllInOneActivity.permissions2(), REQUEST_BUTTON_CAMERA, new Runnable() {
                    @Override
                    public void run() {
                        try {

                            if (onReplaceFragment != null)
                                onReplaceFragment.onReplace("camera", null, null, false, false);
                        } catch (Throwable e) {
                            e.printStackTrace();
                            new ExceptionHandler(e, "TakePhoto");
                        }
                    }
                });

			}
		});

        btnWithdrawConsent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Consent.showWithdrawConsentDialog(getActivity());
            }
        });

        sbSettingsFramesNumber.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The bar's 0-based progress is shown offset by 2, so progress 0 reads "Max.
                // frames 2"; the settings button applies the same offset when saving and loading.
                tvSettingsFramesNumber.setText("Max. frames " + (progress + 2));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Starts one parent height below the final spot and slides up over 500 ms; fillAfter keeps
        // the button at its end position.
        Animation buttonAnim1 = new TranslateAnimation(Animation.RELATIVE_TO_PARENT,0, Animation.RELATIVE_TO_PARENT,0, Animation.RELATIVE_TO_PARENT ,1, Animation.RELATIVE_TO_SELF,0);
		buttonAnim1.setDuration(500);
		buttonAnim1.setFillAfter(true);
		
		Animation buttonAnim2 = new TranslateAnimation(Animation.RELATIVE_TO_PARENT,0, Animation.RELATIVE_TO_PARENT,0, Animation.RELATIVE_TO_PARENT ,1, Animation.RELATIVE_TO_SELF,0);
		buttonAnim2.setDuration(500);
		// Delayed 500 ms so the gallery button rises after the camera button.
		buttonAnim2.setStartOffset(500);
		buttonAnim2.setFillAfter(true);
		
		Animation buttonAnim3 = new TranslateAnimation(Animation.RELATIVE_TO_PARENT,0, Animation.RELATIVE_TO_PARENT,0, Animation.RELATIVE_TO_PARENT ,1, Animation.RELATIVE_TO_SELF,0);
		buttonAnim3.setDuration(500);
		buttonAnim3.setStartOffset(1000);
		buttonAnim3.setFillAfter(true);
		
		// These two start two of their own heights below and rise in 300 ms after a 1500 ms delay.
		Animation buttonAnim4 = new TranslateAnimation(Animation.RELATIVE_TO_PARENT,0, Animation.RELATIVE_TO_PARENT,0, Animation.RELATIVE_TO_SELF ,2, Animation.RELATIVE_TO_SELF,0);
		buttonAnim4.setDuration(300);
		buttonAnim4.setStartOffset(1500);
		buttonAnim4.setFillAfter(true);
		
		Animation buttonAnim5 = new TranslateAnimation(Animation.RELATIVE_TO_PARENT,0, Animation.RELATIVE_TO_PARENT,0, Animation.RELATIVE_TO_SELF ,2, Animation.RELATIVE_TO_SELF,0);
		buttonAnim5.setDuration(300);
		buttonAnim5.setStartOffset(1500);
		buttonAnim5.setFillAfter(true);
		
		btnTakePhoto.startAnimation(buttonAnim1);
		btnLoadFromGallery.startAnimation(buttonAnim2);
		btnSettings.startAnimation(buttonAnim4);
		btnMoreGooglePlay.startAnimation(buttonAnim5);
	   
		// While the settings panel is open, forward touches either to the settings button or to the panel
		imgTouchScreen.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent e) {
				try {
					if (settingsOpenned) {
						int left=btnSettings.getLeft();
						int top=btnSettings.getTop();
						int right=btnSettings.getLeft()+btnSettings.getWidth();
						int bottom=btnSettings.getTop()+btnSettings.getHeight();
						// full_screen is shifted left by settingsDiv while open, so settingsDiv is
						// added to the overlay's x before comparing it with the button bounds. For
						// example, with settingsDiv 810 a touch at x 100 is tested as 910.
						if ((e.getX()+settingsDiv >left) && (e.getY()>top) && (e.getX()+settingsDiv<right) && (e.getY()<bottom) ) {
				            // Moves the event to (5, 5) so the button's own hit test sees it
				            // inside its area.
				            e.setLocation(touchPos, touchPos);
				            btnSettings.onTouchEvent(e);
						} else {
							settingsPanel.dispatchTouchEvent(e);
						}
					}
						
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				// Never consumes the event, whether or not it was forwarded.
				return false;
			}
		});
		
		mContext = getActivity();
		btnSettings.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Closing: slides the layout back to 0, then writes every control's value to
				// AppSettings.
				if (settingsOpenned) {	
					
				    ObjectAnimator animation = ObjectAnimator.ofFloat(full_screen, "translationX", 0f);
				    animation.setInterpolator(new OvershootInterpolator(0.9f));
				    animation.start();

					if (btnSettingsHd.isChecked()) {
                        // A checked HD box stores resolution 2; unchecked stores 1.
                        AppSettings.setResolution(getActivity(), 2);
                    } else {
                        AppSettings.setResolution(getActivity(), 1);
                    }
                    AppSettings.setSaveOriginal(getActivity(), btnSettingsSave.isChecked());
                    AppSettings.setDoSquarePhoto(getActivity(), btnSettingsSquare.isChecked());
                    AppSettings.setDoGenerateMovie(getActivity(), btnSettingsGenerateMovie.isChecked());

                    // Converts the bar's progress back to a frame count, e.g. progress 3 saves 5.
                    AppSettings.setFramesNumber(getActivity(), sbSettingsFramesNumber.getProgress()+2);

					settingsOpenned = false;
					// Hides the overlay so touches go straight to the main screen again.
					imgTouchScreen.setVisibility(View.INVISIBLE);
				} else {
					// Opening: shows the overlay, fills the controls from AppSettings, then slides
					// the layout left by settingsDiv.
					imgTouchScreen.setVisibility(View.VISIBLE);
					// Stored resolutions 0 and 1 both show as not HD; any other value shows as HD.
					if (AppSettings.getResolution(getActivity()) == 0 || AppSettings.getResolution(getActivity()) == 1) {
						btnSettingsHd.setChecked(false);
					} else {
						btnSettingsHd.setChecked(true);
					}

                    btnSettingsSave.setChecked(AppSettings.isSaveOriginal(getActivity()));
                    btnSettingsSquare.setChecked(AppSettings.isDoSquarePhoto(getActivity()));
                    btnSettingsGenerateMovie.setChecked(AppSettings.isDoGenerateMovie(getActivity()));

                    // Frame count minus 2 gives the bar position, matching the +2 used when
                    // saving.
                    sbSettingsFramesNumber.setProgress(AppSettings.getFramesNumber(getActivity())-2);

			        ObjectAnimator animation = ObjectAnimator.ofFloat(full_screen, "translationX", -settingsDiv);
			        animation.setInterpolator(new OvershootInterpolator(0.9f));
			        animation.start();

					settingsOpenned = true;
				}
				
			}
		});
		
		btnMoreGooglePlay.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Opens the privacy policy URL from resources with an ACTION_VIEW intent.
				startActivity(new Intent(Intent.ACTION_VIEW, 
					    Uri.parse(getString(R.string.privacy_policy_url))));
			}
		});

    	// The gallery button gets this permission-guarded handler only when the workflow string
    	// lacks "uselocalgallery".
    	if (!getResources().getString(R.string.workflow).contains("uselocalgallery")) {
    		btnLoadFromGallery.setOnClickListener( new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					PermissionUtils.askPermission(getActivity(), AllInOneActivity.permissions(), REQUEST_BUTTON_GALLERY, new Runnable() {
						@Override
						public void run() {
							try{
								selectPhoto();
							} catch (Throwable e) {
								e.printStackTrace();
								new ExceptionHandler(e, "selectPhoto");
							}
						}
					});
				}
			});
        }
		
		return root;
	}
	
	@Override
    public void onStart() {
		super.onStart();
	}

    void selectPhoto() {
        // Picking the photo is left to the host; the result is expected back through
        // onPhotoSelected.
        if(onReplaceFragment != null)
            onReplaceFragment.onSelectPhoto();
    }

    /**
     * Static, so it is shared by all instances; true between onResume and onPause.
     */
    public static boolean isActivityActive = false;
    @Override
	public void onResume() {
    	isActivityActive = true;
        super.onResume();
    }

    @Override
	public void onPause() {
        isActivityActive =false;
        super.onPause();

    }
	
	public void onDownloadClick(View view) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		String apk = getString(R.string.full_app_link);
		// Starts the viewer only when the full_app_link resource is non-empty.
		if (apk!=null && apk.length()>0) {
			intent.setData(Uri.parse(apk));
			startActivity(intent);
		}
	}

	public String getPath() {
		// Folder that ImageLoader in onPhotoSelected writes loaded images into.
		return Utils.getFolderPath(getActivity(), getActivity().getString(R.string.photoFolder));
	}

    protected void startNextActivity() {
	    // The workflow string picks the next screen: "makemefat" goes to "warp", "makemetall" to
	    // "mark", anything else to "choose_processing" with the last flag set to true.
	    if (getResources().getString(R.string.workflow).equals("makemefat")) {
            if(onReplaceFragment != null)
                onReplaceFragment.onReplace("warp",null, selectedImages.toArray(new Uri[selectedImages.size()]), false, false);
            // The list is cleared even if no host is attached, so images are never carried into a
            // later hand-off.
            selectedImages.clear();
	    } else if (getResources().getString(R.string.workflow).equals("makemetall")) {
            if(onReplaceFragment != null)
                onReplaceFragment.onReplace("mark",null, selectedImages.toArray(new Uri[selectedImages.size()]), false, false);
            selectedImages.clear();
		}else{
        if(onReplaceFragment != null)
            onReplaceFragment.onReplace("choose_processing", null, selectedImages.toArray(new Uri[selectedImages.size()]), false, true);
            selectedImages.clear();
        }
	}

    public void onPhotoSelected(Intent data) {
        // Ignores a null intent or an intent without data, e.g. a cancelled pick.
        if (data != null && data.getData() != null) {
            Uri selectedImage = data.getData();
            ImageLoader loader = new ImageLoader(getPath());
            // Passes this fragment as listener, so loading shows the progress bar and ends in
            // onBitmapReady or onBitmapLoadError.
            loader.load(getActivity(), selectedImage, this, false);
        }
    }

	protected void addSelectedImage(Uri uri) {
		selectedImages.add(uri);		
	}

	protected void showProgressBar() {
    	// The lock-screen view is shown along with the progress bar to cover the screen during
    	// loading.
    	View vLockScreen = root.findViewById(R.id.imgLockScreen);
		vLockScreen.setVisibility(View.VISIBLE);
    	View vProgress = root.findViewById(R.id.progressBar);
    	vProgress.setVisibility(View.VISIBLE);
	}

	protected void hideProgressBar() {
    	View vLockScreen = root.findViewById(R.id.imgLockScreen);
    	vLockScreen.setVisibility(View.INVISIBLE);
		View vProgress = root.findViewById(R.id.progressBar);
		vProgress.setVisibility(View.INVISIBLE);
	}

	protected View getTakeFromGalleryButton() {
		View button;
		
		// Same workflow test as in onCreateView, which decides which view counts as the gallery
		// button.
		if (getResources().getString(R.string.workflow).contains("uselocalgallery")) {
			button = root.findViewById(R.id.btnLoadFromGallery);
    	} else {
    		button = root.findViewById(R.id.BtnGallerySplash);
    	}		   
		
		// A GONE button gives null, so callers must handle the null return.
		if (button.getVisibility() == View.GONE) {
			return null;
		}

		return button;
	}

	@Override
	public void onStartLoad() {
		showProgressBar();
	}

	@Override
	public void onBitmapReady(String path) {
		// The loader's output path becomes a Uri, and the list is passed on at once.
		addSelectedImage(Uri.parse(path));
        startNextActivity();
	}

	@Override
	public void onBitmapLoadError(String message, boolean showCameraAfter, String stdPath) {
		// Hides the progress bar and lock screen, leaving the home screen usable again; the error
		// details are not shown.
		hideProgressBar();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back asks the host to finish; the return is false for every key.
		if (keyCode == KeyEvent.KEYCODE_BACK && onReplaceFragment != null) {
			onReplaceFragment.onFinish();
		}
		return false;
	}
}
