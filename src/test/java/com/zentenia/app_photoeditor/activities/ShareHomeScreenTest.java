/*
 * Places the share home screen over the app's home screen and checks its links and photo sources.
 * The first test walks the six app tiles, matching each caption and link to the same index of two
 * string arrays. The second drives the gallery button through the permission request and the image
 * picker. It then drives the camera button through the camera activity's result and expects each
 * source to open the editor on the returned photo.
 */
package com.zentenia.app_photoeditor.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import com.ixvoro.photo.app.cutpastephoto.R;
import com.zentenia.testing.AppTesting;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The promo home screen, added to AllInOneActivity by a host. */
@RunWith(RobolectricTestRunner.class)
public class ShareHomeScreenTest {

    /** Adds the screen over the home screen, as a host would, and gives its view. */
    private static View host(AllInOneActivity activity) {
        // commitNow runs the transaction at once, so the new fragment is on top and its view
        // exists when this returns.
        activity.getSupportFragmentManager().beginTransaction()
                .add(R.id.fragment_container, ShareHomeScreenFragment.newInstance(null, false), "share").commitNow();
        return AppTesting.top(activity).getView();
    }

    @Test
    public void sixTilesShowTheirCaptionsAndOpenTheirLinks() throws Exception {
        AllInOneActivity activity = AppTesting.startHome();
        View screen = host(activity);
        String[] captions = activity.getResources().getStringArray(R.array.homescreen_app_captions);
        String[] links = activity.getResources().getStringArray(R.array.homescreen_app_links);
        int[] titles = {R.id.tvAppTitle1, R.id.tvAppTitle2, R.id.tvAppTitle3, R.id.tvAppTitle4, R.id.tvAppTitle5, R.id.tvAppTitle6};
        int[] icons = {R.id.ivAppIcon1, R.id.ivAppIcon2, R.id.ivAppIcon3, R.id.ivAppIcon4, R.id.ivAppIcon5, R.id.ivAppIcon6};
        for (int i = 0; i < 6; i++) {
            assertEquals(captions[i], ((TextView) screen.findViewById(titles[i])).getText().toString());
            screen.findViewById(icons[i]).performClick();
            // getNextStartedActivity takes the intent off the recorded list, so each pass reads
            // the intent its own tap started.
            Intent link = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, link.getAction());
            assertEquals(links[i], link.getDataString());
        }
    }

    @Test
    public void galleryAfterThePermissionAndCameraOpenTheEditorOnTheirPhoto() throws Exception {
        AllInOneActivity activity = AppTesting.startHome();
        View screen = host(activity);
        ShadowActivity shadow = shadowOf(activity);

        screen.findViewById(R.id.btnLoadFromGallery).performClick();
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        // The permission is granted in the shadow application and the result is delivered by hand,
        // as Robolectric shows no permission dialog to answer.
        shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        // peek leaves the picker request recorded; receiveResult then sends the picked file back
        // as the result's data.
        Intent picker = shadow.peekNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_PICK_IMAGES, picker.getAction());
        File picked = AppTesting.photo("picked.jpg", 64, 48);
        shadow.receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        AppTesting.waitFor(() -> AppTesting.top(activity) instanceof ChooseProcessingFragment);

        // The share screen's view, held from before the editor opened, still takes the camera tap.
        screen.findViewById(R.id.btnTakePhoto).performClick();
        Intent camera = shadow.getNextStartedActivity();
        assertEquals(CameraPreviewActivity.class.getName(), camera.getComponent().getClassName());
        File shot = AppTesting.photo("shot.jpg", 40, 30);
        // The result names the fragment to show and carries the photo as a Parcelable Uri array;
        // the editor's first file must be the shot's own path.
        shadow.receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("replace_fragment", "choose_processing")
                .putExtra("imgUris", new Parcelable[]{Uri.fromFile(shot)}));
        AppTesting.idle(0);
        assertEquals(shot.getPath(), ((ChooseProcessingFragment) AppTesting.top(activity)).originalFileNames.get(0));
    }
}
