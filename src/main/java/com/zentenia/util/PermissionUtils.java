package com.zentenia.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks for runtime permissions. The answer comes back through the activity's
 * onRequestPermissionsResult, which hands it to onRequestPermissionsResult below.
 */
public class PermissionUtils {

    /**
     * Runs onGranted at once when every permission is held; otherwise asks for the missing ones
     * with the given request code.
     */
    public static void askPermission(Activity activity, String[] permissions, int requestCode, Runnable onGranted) {
        List<String> missing = new ArrayList<String>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            if (onGranted != null) onGranted.run();
        } else {
            ActivityCompat.requestPermissions(activity, missing.toArray(new String[missing.size()]), requestCode);
        }
    }

    /**
     * Does nothing when the result is not the caller's own request. Otherwise runs onGranted when
     * every permission was granted and onDenied when any was not.
     */
    public static void onRequestPermissionsResult(boolean ownRequest, int[] grantResults, Runnable onGranted, Runnable onDenied) {
        if (!ownRequest) return;
        boolean granted = grantResults != null && grantResults.length > 0;
        if (granted) {
            for (int result : grantResults) {
                granted &= result == PackageManager.PERMISSION_GRANTED;
            }
        }
        Runnable next = granted ? onGranted : onDenied;
        if (next != null) next.run();
    }

    /**
     * Explains why the permission is needed and offers the app's system settings page.
     */
    public static void showPermissionDialog(final Activity activity) {
        new AlertDialog.Builder(activity)
                .setMessage("The app needs this permission to open and save your photos. You can grant it in the app's settings.")
                .setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", activity.getPackageName(), null)));
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }
}
