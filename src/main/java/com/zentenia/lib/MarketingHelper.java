package com.zentenia.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.ixvoro.photo.app.cutpastephoto.R;

/**
 * The rate prompt, the promo counter and the trial period. The trial starts at the first check
 * and lasts TRIAL_DAYS; while it runs the app shows no ads.
 */
public class MarketingHelper {
    private static final String PREFS = "marketing";
    private static final long TRIAL_DAYS = 3;

    private final Activity activity;
    private final Context context;

    public MarketingHelper(Activity activity, Context context) {
        this.activity = activity;
        this.context = context;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Counts one more use of the editor toward the rate prompt.
     */
    public void updateRateCondition() {
        SharedPreferences prefs = prefs(context);
        prefs.edit().putInt("rate_uses", prefs.getInt("rate_uses", 0) + 1).commit();
    }

    /**
     * Shows the rate prompt once the editor was used at least minUses times and the user has not
     * answered it yet; true when it did.
     */
    public boolean showRate(int minUses) {
        SharedPreferences prefs = prefs(context);
        boolean show = !prefs.getBoolean("rate_answered", false) && prefs.getInt("rate_uses", 0) >= minUses;
        if (show) {
            createRateDialog(context.getString(R.string.rateTitle), context.getPackageName()).show();
        }
        return show;
    }

    public Dialog createRateDialog(String title, final String packageName) {
        return new AlertDialog.Builder(activity)
                .setTitle(title)
                .setPositiveButton("Rate", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefs(context).edit().putBoolean("rate_answered", true).commit();
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                    }
                })
                .setNeutralButton("Later", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefs(context).edit().putInt("rate_uses", 0).commit();
                    }
                })
                .setNegativeButton("No, thanks", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefs(context).edit().putBoolean("rate_answered", true).commit();
                    }
                })
                .create();
    }

    public static boolean isTrialPeriod(Context context) {
        SharedPreferences prefs = prefs(context);
        long now = System.currentTimeMillis();
        long start = prefs.getLong("trial_start", 0);
        if (start == 0) {
            start = now;
            prefs.edit().putLong("trial_start", start).commit();
        }
        return now - start < TRIAL_DAYS * 24 * 60 * 60 * 1000L;
    }

    /**
     * How many promos are left to show; a first visit starts with two.
     */
    public static int getPromoDisplaysNumber(Context context, boolean firstVisit) {
        return prefs(context).getInt("promo_displays", firstVisit ? 2 : 0);
    }

    public static void setPromoDisplaysNumber(Context context, int number) {
        prefs(context).edit().putInt("promo_displays", number).commit();
    }
}
