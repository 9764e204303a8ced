/*
 * Shows a splash text view and, one second after the view is made, posts showHome. showHome asks
 * the host activity, which onAttach checks implements OnReplaceFragment, to show "home" and then
 * posts askConsent. askConsent re-posts itself every 100 ms until
 * HomeScreenFragment.isActivityActive is true, then shows the consent dialog. It stops once the
 * fragment has no activity. All posts go through one main-thread handler, and onDestroyView clears
 * it.
 */
package com.zentenia.app_photoeditor.activities;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ixvoro.photo.app.cutpastephoto.R;
import com.zentenia.util.Consent;

/**
 * The first screen: shows the app's name, hands over to the home screen and, once the home screen
 * is in front, asks for the ads consent when it was never given.
 */
public class SplashFragment extends Fragment {
    /**
     * Delay from creating the view to the hand-over to the home screen.
     */
    private static final long SPLASH_MILLIS = 1000;
    /**
     * Interval between askConsent's checks of whether the home screen is active.
     */
    private static final long CHECK_MILLIS = 100;

    /**
     * Bound to the main looper so the runnables can touch views and fragments. A single handler
     * lets onDestroyView cancel everything at once.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnReplaceFragment onReplaceFragment;

    /**
     * The activity that shows the home screen.
     */
    public static Class getHomeScreenClass(Context context) {
        // The context is not used; the home screen is always AllInOneActivity.
        return AllInOneActivity.class;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails at attach time rather than at the first hand-over if the host can't replace
        // fragments.
        if (context instanceof OnReplaceFragment) {
            onReplaceFragment = (OnReplaceFragment) context;
        } else {
            throw new ClassCastException(context.toString() + " must implement OnReplaceFragment");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView splash = new TextView(getActivity());
        splash.setText(R.string.app_name);
        splash.setTextSize(32);
        splash.setTextColor(Color.WHITE);
        splash.setBackgroundColor(Color.rgb(40, 60, 90));
        splash.setGravity(Gravity.CENTER);
        // Posted each time the view is created, so a recreated view starts its own one-second
        // wait.
        handler.postDelayed(showHome, SPLASH_MILLIS);
        return splash;
    }

    @Override
    public void onDestroyView() {
        // A null token removes every pending callback and message of this handler, both showHome
        // and askConsent.
        handler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }

    private final Runnable showHome = new Runnable() {
        @Override
        public void run() {
            if (onReplaceFragment != null) {
                onReplaceFragment.onReplace("home", null, null, false, false);
            }
            // askConsent is posted even when no host was set.
            handler.postDelayed(askConsent, CHECK_MILLIS);
        }
    };

    private final Runnable askConsent = new Runnable() {
        @Override
        public void run() {
            // The fragment is detached, so the polling chain ends here without re-posting.
            if (getActivity() == null) return;
            if (HomeScreenFragment.isActivityActive) {
                Consent.showConsentDialog(getActivity(), null, null);
            } else {
                handler.postDelayed(askConsent, CHECK_MILLIS);
            }
        }
    };
}
