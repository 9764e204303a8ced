/*
 * Offers three choices in one dialog before leaving the editor: Yes runs the caller's exit action,
 * Rate us opens the app's store page, and No only closes the dialog.
 */
package com.zentenia.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * The dialog shown before leaving the editor: leave, stay, or rate the app first.
 */
public class RateUs {

    public static void showExitDialog(final Activity activity, final Runnable onExit) {
        new AlertDialog.Builder(activity)
                .setMessage("Do you want to leave the editor? Unsaved changes will be lost.")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A null onExit is allowed; Yes then only closes the dialog, since the
                        // builder's buttons dismiss it themselves.
                        if (onExit != null) onExit.run();
                    }
                })
                .setNeutralButton("Rate us", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The market URI built from the app's own package name asks a store app
                        // for its listing, and the editor stays open.
                        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + activity.getPackageName())));
                    }
                })
                .setNegativeButton("No", null)
                .show();
    }
}
