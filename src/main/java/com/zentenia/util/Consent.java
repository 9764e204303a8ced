/*
 * Stores the user's ad-consent choice and shows the dialogs that set it or withdraw it. The choice
 * is an int kept in the private "consent" preferences file, and an EEA flag is kept in a separate
 * "consent_eea" file. Both setters write to storage synchronously. showConsentDialog reads the
 * stored choice first, then either runs the already-consented callback or builds a dialog whose
 * buttons store a choice before running the permission callback. showWithdrawConsentDialog resets
 * the choice, so a later showConsentDialog call prompts again.
 */
package com.zentenia.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.ixvoro.photo.app.cutpastephoto.R;
import com.zentenia.app_photoeditor.activities.HomeScreenFragment;
import com.zentenia.app_photoeditor.activities.SplashFragment;

public class Consent {
	public static final int CONSENT_TYPE_NOT_ACCEPTED = 0;
	public static final int CONSENT_TYPE_ACCEPTED = 1;
	public static final int CONSENT_TYPE_ACCEPTED_ONLY_NPA = 2;


	/**
	 * Returns CONSENT_TYPE_NOT_ACCEPTED when nothing has been stored yet, so a fresh install
	 * counts as not consented.
	 */
	public static final int getConsentType(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("consent", Context.MODE_PRIVATE);
		
		return prefs.getInt("consent_type", CONSENT_TYPE_NOT_ACCEPTED);
	}
	public static final void setConsentType(Context context, int consentType) {
		SharedPreferences prefs = context.getSharedPreferences("consent", Context.MODE_PRIVATE);
		
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("consent_type", consentType);
		
		// commit blocks until the value is written, so the new type is stored before this method
		// returns.
		editor.commit();
	}
	public static final boolean isConsentEEA(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("consent_eea", Context.MODE_PRIVATE);
		// Defaults to true when the flag was never set, so the user counts as EEA until
		// setConsentEEA stores false.
		return prefs.getBoolean("consent_eea", true);
		
	}
	public static final void setConsentEEA(Context context, boolean eea) {
		SharedPreferences prefs = context.getSharedPreferences("consent_eea", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("consent_eea", eea);
		editor.commit();
	}
	
	/**
	 * Either accepted type skips the dialog, and onAlreadyConsented may be null.
	 * askPermissionRunnable runs only after a dialog button is pressed, never on the
	 * already-consented path.
	 */
	public static void showConsentDialog(final Activity activity, final Runnable askPermissionRunnable, Runnable onAlreadyConsented) {
		final int consentType = getConsentType(activity);
		
		if (consentType == CONSENT_TYPE_ACCEPTED || consentType == CONSENT_TYPE_ACCEPTED_ONLY_NPA) {
			if (onAlreadyConsented != null) {
				onAlreadyConsented.run();
			}
		} else {
			final Dialog consentDialog = new Dialog(activity);
			consentDialog.getWindow().setBackgroundDrawableResource(R.drawable.consent_bg);
			// requestWindowFeature has to come before setContentView, or the platform throws.
			consentDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			// Touches outside the dialog do not dismiss it, but the back key still cancels it and
			// reaches the cancel listener below.
			consentDialog.setCanceledOnTouchOutside(false);
			consentDialog.setContentView(R.layout.consent_dialog);
			TextView tvConsent = (TextView) consentDialog.findViewById(R.id.tvConsent);
			tvConsent.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.privacy_policy_url))));
				}
			});
			consentDialog.findViewById(R.id.btnConsentYes).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					setConsentType(activity, CONSENT_TYPE_ACCEPTED);
					if (askPermissionRunnable != null) {
						askPermissionRunnable.run();
					}
					consentDialog.dismiss();
				}
			});
			consentDialog.findViewById(R.id.tvConsentNo).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The decline link still records a consent state, the non-personalised-ads
					// one, so later calls skip the dialog and the permission callback still runs.
					setConsentType(activity, CONSENT_TYPE_ACCEPTED_ONLY_NPA);
					if (askPermissionRunnable != null) {
						askPermissionRunnable.run();
					}
					consentDialog.dismiss();
				}
			});
			consentDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling stores NOT_ACCEPTED and finishes the host activity, so there is
					// no way on without making a choice.
					setConsentType(activity, CONSENT_TYPE_NOT_ACCEPTED);
					activity.finish();
				}
			});
		
			// The dialog is shown only while HomeScreenFragment.isActivityActive is true, and any
			// Throwable from show is ignored. When the flag is false, no callback runs at all.
			if (HomeScreenFragment.isActivityActive) try {
				consentDialog.show();
			} catch (Throwable e) {}
		}
	}
	public static void showWithdrawConsentDialog(final Activity activity) {
		final Dialog consentDialog = new Dialog(activity);

		consentDialog.getWindow().setBackgroundDrawableResource(R.drawable.consent_bg);
		consentDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		consentDialog.setContentView(R.layout.consent_dialog2);

		consentDialog.findViewById(R.id.buttonYes).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Resets the choice to NOT_ACCEPTED, starts the class given by
				// SplashFragment.getHomeScreenClass and finishes this activity.
				setConsentType(activity, CONSENT_TYPE_NOT_ACCEPTED);
				
				activity.startActivity(new Intent(activity, SplashFragment.getHomeScreenClass(activity)));
				activity.finish();

			}
		});
		consentDialog.findViewById(R.id.buttonNo).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				consentDialog.dismiss();
			}
		});

		try {
			consentDialog.show();
		} catch (Throwable e) {}
	}

}
