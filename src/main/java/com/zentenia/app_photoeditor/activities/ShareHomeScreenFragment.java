/*
 * A home screen fragment shows six promoted app entries, buttons for gallery, camera, privacy
 * policy and consent withdrawal, and a settings panel that opens when the whole screen slides
 * sideways. The host activity must implement OnReplaceFragment; gallery selection and the move to
 * processing are passed to it. Settings are loaded into the panel's controls when it opens and
 * saved to AppSettings when it closes, with settingsOpenned tracking which state is current.
 * Images collected through addSelectedImage are handed on together by startNextActivity, which
 * then empties the list.
 */
package com.zentenia.app_photoeditor.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.ixvoro.photo.app.cutpastephoto.R;
import com.nineoldandroids.animation.ObjectAnimator;
import com.zentenia.camera.AppSettings;
import com.zentenia.core.Utils;
import com.zentenia.util.Consent;
import com.zentenia.util.PermissionUtils;
import com.zentenia.util.TypefaceManager;

import java.util.ArrayList;
import java.util.List;

public class ShareHomeScreenFragment extends Fragment {
	/**
	 * Holds Uris added by addSelectedImage until startNextActivity passes them on as an array and
	 * clears them.
	 */
	private List<Uri> selectedImages = new ArrayList<Uri>();

	private View root;

	private TextView tvAppTitle;
	private TextView tvAppTitle1;
	private TextView tvAppTitle2;
	private TextView tvAppTitle3;
	private TextView tvAppTitle4;
	private TextView tvAppTitle5;
	private TextView tvAppTitle6;
	private ImageButton btnMoreGooglePlay;
	private ImageButton btnSettings;
	private CheckBox btnSettingsHd;
	private CheckBox btnSettingsSave;
	private CheckBox btnSettingsSquare;
	private CheckBox btnSettingsGenerateMovie;
	private SeekBar sbSettingsFramesNumber;
	private TextView tvSettingsFramesNumber;

	private ImageView ivAppIcon1;
	private ImageView ivAppIcon2;
	private ImageView ivAppIcon3;
	private ImageView ivAppIcon4;
	private ImageView ivAppIcon5;
	private ImageView ivAppIcon6;
	private ImageView imgTouchScreen;

	private RelativeLayout full_screen;
	private View settingsPanel;
	private OnReplaceFragment onReplaceFragment;
	/**
	 * True while full_screen is slid left to show the settings panel. The settings button's click
	 * listener flips it, and the overlay touch handler reads it.
	 */
	private boolean settingsOpenned = false;
	/**
	 * Horizontal slide distance in pixels, set in onCreateView to three quarters of the display
	 * width; the overlay touch handler also uses it as the offset between overlay and settings
	 * button coordinates.
	 */
	private int settingsDiv = 0;
	/**
	 * Point inside the settings button where a forwarded touch is placed, so the button accepts it
	 * as a touch on itself.
	 */
	private final static int touchPos = 5;
	private View btnWithdrawConsent;
	private View containerWithdraw;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		Log.d("Lifecycle", "OnAttach");

		// Checking the host here makes a host without OnReplaceFragment fail when the fragment is
		// attached, not later on a click.
		if (context instanceof OnReplaceFragment) {
			onReplaceFragment = (OnReplaceFragment) context;
		} else {
			throw new ClassCastException(context.toString()
					+ " must implement OnReplaceFragment");
		}
	}

	/**
	 * The Uris and the camera flag are stored in the arguments Bundle under "uris" and
	 * "start_from_camera", so they stay with the fragment when it is recreated.
	 */
	public static ShareHomeScreenFragment newInstance(
			Parcelable[] receivedUris, boolean startFromCamera) {
		ShareHomeScreenFragment f = new ShareHomeScreenFragment();
		Bundle args = new Bundle();
        args.putParcelableArray("uris", receivedUris);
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

		root = inflater.inflate(R.layout.activity_home_screen, container, false);
		full_screen = root.findViewById(R.id.full_screen);
		settingsPanel = root.findViewById(R.id.settingsPanel);
		btnSettings = root.findViewById(R.id.btnSettings);
		btnSettingsHd = root.findViewById(R.id.btnSettingsHd);
		btnSettingsSave = root.findViewById(R.id.btnSettingsSave);
		btnSettingsSquare = root.findViewById(R.id.btnSettingsSquare);
		btnSettingsGenerateMovie = root
				.findViewById(R.id.btnSettingsGenerateMovie);
		sbSettingsFramesNumber = root.findViewById(R.id.sbSettingsFramesNumber);
		tvSettingsFramesNumber = root.findViewById(R.id.tvSettingsFramesNumber);

		tvAppTitle = root.findViewById(R.id.tvAppTitle);
		tvAppTitle1 = root.findViewById(R.id.tvAppTitle1);
		tvAppTitle2 = root.findViewById(R.id.tvAppTitle2);
		tvAppTitle3 = root.findViewById(R.id.tvAppTitle3);
		tvAppTitle4 = root.findViewById(R.id.tvAppTitle4);
		tvAppTitle5 = root.findViewById(R.id.tvAppTitle5);
		tvAppTitle6 = root.findViewById(R.id.tvAppTitle6);

		ivAppIcon1 = root.findViewById(R.id.ivAppIcon1);
		ivAppIcon2 = root.findViewById(R.id.ivAppIcon2);
		ivAppIcon3 = root.findViewById(R.id.ivAppIcon3);
		ivAppIcon4 = root.findViewById(R.id.ivAppIcon4);
		ivAppIcon5 = root.findViewById(R.id.ivAppIcon5);
		ivAppIcon6 = root.findViewById(R.id.ivAppIcon6);

		final String[] captions = getResources().getStringArray(
				R.array.homescreen_app_captions);
		String[] images = getResources().getStringArray(
				R.array.homescreen_app_images);
		final String[] links = getResources().getStringArray(
				R.array.homescreen_app_links);

		// getIdentifier turns each drawable name into a resource id; a name with no matching
		// drawable gives 0.
		final int[] iconsId = new int[images.length];
		for (int i = 0; i < images.length; i++) {
			iconsId[i] = getResources().getIdentifier(images[i], "drawable",
					getActivity().getPackageName());
		}

		tvAppTitle.setText(getString(R.string.app_homescreen_title));
		// The caption, image and link arrays must each hold at least six entries, or the fixed
		// indexes 0 to 5 here and below throw ArrayIndexOutOfBoundsException.
		tvAppTitle1.setText(captions[0]);
		tvAppTitle2.setText(captions[1]);
		tvAppTitle3.setText(captions[2]);
		tvAppTitle4.setText(captions[3]);
		tvAppTitle5.setText(captions[4]);
		tvAppTitle6.setText(captions[5]);

		Typeface tf = TypefaceManager.createFromAsset(getActivity().getAssets(),
				"fonts/comfortaa_light.ttf");
		tvAppTitle.setTypeface(tf);
		tvAppTitle1.setTypeface(tf);
		tvAppTitle2.setTypeface(tf);
		tvAppTitle3.setTypeface(tf);
		tvAppTitle4.setTypeface(tf);
		tvAppTitle5.setTypeface(tf);
		tvAppTitle6.setTypeface(tf);

		ivAppIcon1.setImageResource(iconsId[0]);
		ivAppIcon2.setImageResource(iconsId[1]);
		ivAppIcon3.setImageResource(iconsId[2]);
		ivAppIcon4.setImageResource(iconsId[3]);
		ivAppIcon5.setImageResource(iconsId[4]);
		ivAppIcon6.setImageResource(iconsId[5]);
		// Each icon opens the link at the same index in homescreen_app_links with an ACTION_VIEW
		// intent.
		ivAppIcon1.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(links[0]));
				startActivity(intent);
			}
		});
		ivAppIcon2.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(links[1]));
				startActivity(intent);
			}
		});
		ivAppIcon3.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(links[2]));
				startActivity(intent);
			}
		});
		ivAppIcon4.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(links[3]));
				startActivity(intent);
			}
		});
		ivAppIcon5.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(links[4]));
				startActivity(intent);
			}
		});
		ivAppIcon6.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(links[5]));
				startActivity(intent);
			}
		});

		imgTouchScreen = root.findViewById(R.id.imgTouchScreen);
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay()
				.getMetrics(displaymetrics);
		// Example: a 1080 px wide display gives 1080 * 3 / 4 = 810, so the screen slides 810 px
		// left when settings open.
		settingsDiv = displaymetrics.widthPixels * 3 / 4;
		sbSettingsFramesNumber
				.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						// The seek bar starts at 0, so the frame count is progress + 2; progress 0
						// shows "Max. frames 2" and progress 8 shows 10. The same offset is
						// applied when loading and saving.
						tvSettingsFramesNumber.setText("Max. frames "
								+ (progress + 2));
					}
				});
		imgTouchScreen.setOnTouchListener(new OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				try {
					// While settings are closed, touches on the overlay are ignored and not
					// forwarded.
					if (settingsOpenned) {
						int l = btnSettings.getLeft();
						int t = btnSettings.getTop();
						int r = btnSettings.getLeft() + btnSettings.getWidth();
						int b = btnSettings.getTop() + btnSettings.getHeight();
						// The overlay is not slid, but the settings button is, so settingsDiv is
						// added to the touch x to compare it with the button's layout bounds.
						// Example: settingsDiv 810, touch x 100 gives 910, which is inside a
						// button from 880 to 980.
						if ((event.getX() + settingsDiv) > l
								&& event.getY() > t
								&& (event.getX() + settingsDiv) < r
								&& event.getY() < b) {
							// Moving the event to (touchPos, touchPos) puts it in the button's own
							// coordinates, so its onTouchEvent treats it as a hit and a tap can
							// reach its click listener.
							event.setLocation(touchPos, touchPos);
							btnSettings.onTouchEvent(event);
						} else {
							// Any other touch goes to the settings panel so its checkboxes and
							// seek bar can still be used.
							settingsPanel.dispatchTouchEvent(event);
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				return false;
			}
		});

		btnMoreGooglePlay = root.findViewById(R.id.btnMoreGooglePlay);
		btnMoreGooglePlay.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(Intent.ACTION_VIEW,
						Uri.parse(getString(R.string.privacy_policy_url))));
			}
		});

		btnSettings.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				// Closing: slide back to 0 and save every control's value. Values reach
				// AppSettings only through this branch.
				if (settingsOpenned) {
					ObjectAnimator a = ObjectAnimator.ofFloat(full_screen,
							"translationX", 0);
					a.setInterpolator(new OvershootInterpolator(0.9f));
					a.start();
					// A checked HD box stores resolution 2, otherwise 1.
					if (btnSettingsHd.isChecked()) {
						AppSettings.setResolution(getActivity(), 2);
					} else {
						AppSettings.setResolution(getActivity(), 1);
					}
					AppSettings.setSaveOriginal(getActivity(),
							btnSettingsSave.isChecked());
					AppSettings.setDoSquarePhoto(getActivity(),
							btnSettingsSquare.isChecked());
					AppSettings.setDoGenerateMovie(getActivity(),
							btnSettingsGenerateMovie.isChecked());
					AppSettings.setFramesNumber(getActivity(),
							sbSettingsFramesNumber.getProgress() + 2);

					settingsOpenned = false;
					imgTouchScreen.setVisibility(View.INVISIBLE);
				} else {
					imgTouchScreen.setVisibility(View.VISIBLE);
					// A stored resolution of 0 or 1 shows HD unchecked; any other value shows it
					// checked.
					if (AppSettings.getResolution(getActivity()) == 0
							|| AppSettings.getResolution(getActivity()) == 1) {
						btnSettingsHd.setChecked(false);
					} else {
						btnSettingsHd.setChecked(true);
					}
					btnSettingsSave.setChecked(AppSettings
							.isSaveOriginal(getActivity()));
					btnSettingsSquare.setChecked(AppSettings
							.isDoSquarePhoto(getActivity()));
					btnSettingsGenerateMovie.setChecked(AppSettings
							.isDoGenerateMovie(getActivity()));
					// The stored frame count minus 2 converts it back to seek bar progress, the
					// reverse of the save step.
					sbSettingsFramesNumber.setProgress(AppSettings
							.getFramesNumber(getActivity()) - 2);

					ObjectAnimator a = ObjectAnimator.ofFloat(full_screen,
							"translationX", -settingsDiv);
					a.setInterpolator(new OvershootInterpolator(0.9f));
					a.start();
					settingsOpenned = true;
				}
			}
		});

		ImageButton btnLoadFromGallery = root
				.findViewById(R.id.btnLoadFromGallery);
		// When the workflow string contains "uselocalgallery", no click listener is attached to
		// the gallery button here.
		if (!getResources().getString(R.string.workflow).contains(
				"uselocalgallery"))
			btnLoadFromGallery.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// selectPhoto runs only through the permission helper with the home screen's
					// gallery request code. Any Throwable it raises is dropped.
					PermissionUtils.askPermission(getActivity(), AllInOneActivity.permissions(),
							HomeScreenFragment.REQUEST_BUTTON_GALLERY, new Runnable() {
						@Override
						public void run() {
							try {
								selectPhoto();
							} catch (Throwable e) {
							}
						}
					});
				}

			});
		root.findViewById(R.id.btnTakePhoto).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				onTakePhotoClick(v);
			}
		});
		btnWithdrawConsent = root.findViewById(R.id.btnWithdrawConsent);
		containerWithdraw = root.findViewById(R.id.containerWithdraw);
		btnWithdrawConsent.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				Consent.showWithdrawConsentDialog(getActivity());
			}
		});

		return root;
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	private void selectPhoto() {
		if (onReplaceFragment != null) {
			onReplaceFragment.onSelectPhoto();
		}
	}

	public void onTakePhotoClick(View v) {
		Intent intent = new Intent(getActivity(), CameraPreviewActivity.class);
		// The camera screen is started from the activity, not the fragment, so its result arrives
		// in the activity with CAMERA_REQUEST_CODE.
		getActivity().startActivityForResult(intent, AllInOneActivity.CAMERA_REQUEST_CODE);
	}

	public void onDownloadClick(View v) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		String full_app_link = getString(R.string.full_app_link);
		// An empty full_app_link string starts no intent.
		if ((full_app_link != null) && (full_app_link.length() > 0)) {
			intent.setData(Uri.parse(full_app_link));
			startActivity(intent);
		}
	}

	/**
	 * Builds the folder path from the photoFolder string resource through Utils.getFolderPath,
	 * which needs the fragment to be attached.
	 */
	public String getPath() {
		return Utils.getFolderPath(getActivity(),
				getActivity().getString(R.string.photoFolder));
	}

	/**
	 * Passes the collected images to the host under "choose_processing". The list is cleared even
	 * when there is no host, so the next batch starts empty.
	 */
	protected void startNextActivity() {
		if (onReplaceFragment != null) {
			onReplaceFragment.onReplace("choose_processing", null,
					selectedImages.toArray(new Uri[selectedImages.size()]),
					false, true);
		}
		selectedImages.clear();
	}

	protected void addSelectedImage(Uri uri) {
		selectedImages.add(uri);
	}

	/**
	 * The lock image and the progress bar are looked up again on each call, so root must already
	 * be inflated by onCreateView.
	 */
	protected void showProgressBar() {
		root.findViewById(R.id.imgLockScreen).setVisibility(View.VISIBLE);
		root.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
	}

	protected void hideProgressBar() {
		root.findViewById(R.id.imgLockScreen).setVisibility(View.INVISIBLE);
		root.findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// The first argument is true only for request code 10. The Runnable given here shows a
		// toast and finishes the host activity.
		PermissionUtils.onRequestPermissionsResult(requestCode == 10,
				grantResults, null, new Runnable() {
					@Override
					public void run() {
						Toast.makeText(
								getActivity(),
								"Did not get the necessary authority",
								Toast.LENGTH_SHORT).show();
						getActivity().finish();
					}
				});
	}
}
