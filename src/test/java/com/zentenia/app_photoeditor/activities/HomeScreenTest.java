/*
 * Tests the home screen's settings panel, its gallery button and the camera path, each ending in
 * stored settings or in the editor. Taps on the slid panel go through tapOn, which places a drag
 * on the view's position on screen. The gallery and camera tests drive activity lifecycles by hand
 * through ActivityController, stopping and restarting home as another screen covers it, and
 * deliver results with receiveResult. The editor's first original file is then checked against the
 * photo that was picked or captured.
 */
package com.zentenia.app_photoeditor.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;

import com.ixvoro.photo.app.cutpastephoto.R;
import com.zentenia.camera.AppSettings;
import com.zentenia.testing.AppTesting;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings panel, the gallery and the camera, from the home screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeScreenTest {

    /** A finger put down on the view where the screen shows it, and lifted. */
    static void tapOn(View root, View view) {
        int[] rootAt = new int[2];
        int[] viewAt = new int[2];
        root.getLocationInWindow(rootAt);
        view.getLocationInWindow(viewAt);
        // Works out the view's centre relative to root in window coordinates: a root at (0, 100)
        // and a 40 x 20 view at (20, 300) give (40, 210). The following idle lets the panel's
        // animation finish.
        AppTesting.drag(root, viewAt[0] - rootAt[0] + view.getWidth() / 2f, viewAt[1] - rootAt[1] + view.getHeight() / 2f);
        AppTesting.idle(1000);
    }

    @Test
    public void settingsAreStoredOnCloseAndShownOnReopen() throws Exception {
        AllInOneActivity activity = AppTesting.startHome();
        View home = AppTesting.top(activity).getView();
        tapOn(home, home.findViewById(R.id.btnSettings));
        ((CheckBox) home.findViewById(R.id.btnSettingsHd)).setChecked(true);
        ((CheckBox) home.findViewById(R.id.btnSettingsSave)).setChecked(true);
        ((CheckBox) home.findViewById(R.id.btnSettingsSquare)).setChecked(true);
        ((CheckBox) home.findViewById(R.id.btnSettingsGenerateMovie)).setChecked(true);
        ((SeekBar) home.findViewById(R.id.sbSettingsFramesNumber)).setProgress(4);
        // The open panel's overlay takes the tap on the slid Settings button
        tapOn(home, home.findViewById(R.id.btnSettings));
        // The second tap lands on the open panel's overlay, so the button itself is never pressed.
        assertFalse(home.findViewById(R.id.btnSettings).isPressed());

        assertEquals(2, AppSettings.getResolution(activity));
        assertTrue(AppSettings.isSaveOriginal(activity) && AppSettings.isDoSquarePhoto(activity) && AppSettings.isDoGenerateMovie(activity));
        // The bar's progress of 4 is read back as 6 frames, and the reopened panel's label shows
        // the same 6.
        assertEquals(6, AppSettings.getFramesNumber(activity));
        assertTrue(AppSettings.getWidth(activity) > AppSettings.getPreviewWidth(activity));

        // A new home activity must read the stored settings and show them checked.
        View reopened = AppTesting.top(AppTesting.startHome()).getView();
        reopened.findViewById(R.id.btnSettings).performClick();
        assertTrue(((CheckBox) reopened.findViewById(R.id.btnSettingsHd)).isChecked());
        assertEquals("Max. frames 6", ((android.widget.TextView) reopened.findViewById(R.id.tvSettingsFramesNumber)).getText().toString());
    }

    @Test
    public void galleryAsksPermissionThenCopiesThePickedPhotoAndOpensTheEditor() throws Exception {
        ActivityController<AllInOneActivity> controller = AppTesting.launchHome();
        AllInOneActivity activity = controller.get();
        ShadowActivity shadow = shadowOf(activity);
        activity.findViewById(R.id.btnLoadFromGallery).performClick();
        // Without permission, the first click only requests it, using REQUEST_BUTTON_GALLERY as
        // the request code.
        assertEquals(HomeScreenFragment.REQUEST_BUTTON_GALLERY, shadow.getLastRequestedPermission().requestCode);

        shadowOf(activity.getApplication()).grantPermissions(AllInOneActivity.permissions());
        activity.findViewById(R.id.btnLoadFromGallery).performClick();
        Intent picker = shadow.peekNextStartedActivityForResult().intent;
        // Once permission is granted, the same click starts the system image picker.
        assertEquals(MediaStore.ACTION_PICK_IMAGES, picker.getAction());
        File picked = AppTesting.photo("picked.jpg", 64, 48);
        // The picker covers the app: it stops, and restarts when the photo comes back
        controller.pause().stop().restart();
        shadow.receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        controller.resume();
        AppTesting.waitFor(() -> AppTesting.top(activity) instanceof ChooseProcessingFragment);

        String copy = ((ChooseProcessingFragment) AppTesting.top(activity)).originalFileNames.get(0);
        // The picked photo is copied into the photo folder under the external files folder, and
        // the copy has the same bytes as the picked file.
        assertTrue(copy.startsWith(activity.getExternalFilesDir(null) + "/" + activity.getString(R.string.photoFolder)));
        assertArrayEquals(Files.readAllBytes(picked.toPath()), Files.readAllBytes(new File(copy).toPath()));
    }

    @Test
    public void cameraTakesAPhotoThroughTheSystemCameraAndOpensTheEditor() throws Exception {
        ActivityController<AllInOneActivity> controller = AppTesting.launchHome();
        AllInOneActivity activity = controller.get();
        shadowOf(activity.getApplication()).grantPermissions(AllInOneActivity.permissions2());
        activity.findViewById(R.id.btnTakePhoto).performClick();
        Intent cameraScreen = shadowOf(activity).getNextStartedActivity();
        controller.pause().stop();

        // The camera screen is built from the intent the take-photo click started, and setup then
        // starts the capture intent.
        CameraPreviewActivity camera = Robolectric.buildActivity(CameraPreviewActivity.class, cameraScreen).setup().get();
        Intent capture = shadowOf(camera).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Writes a JPEG to the capture's output URI, as the system camera would.
        try (OutputStream out = camera.getContentResolver().openOutputStream(output)) {
            out.write(Files.readAllBytes(AppTesting.photo("shot.jpg", 40, 30).toPath()));
        }
        shadowOf(camera).receiveResult(capture, Activity.RESULT_OK, null);
        assertTrue(camera.isFinishing());

        Intent result = shadowOf(camera).getResultIntent();
        controller.restart();
        // The camera screen's result intent is passed back to home after restart and before
        // resume.
        shadowOf(activity).receiveResult(cameraScreen, Activity.RESULT_OK, result);
        controller.resume();
        AppTesting.idle(0);
        ChooseProcessingFragment editor = (ChooseProcessingFragment) AppTesting.top(activity);
        Parcelable photo = result.getParcelableArrayExtra("imgUris")[0];
        // The first entry of the imgUris array is the file the editor opens as its original.
        assertEquals(((Uri) photo).getPath(), editor.originalFileNames.get(0));
        assertEquals(40, AppTesting.load(editor.originalFileNames.get(0)).getWidth());
    }

    @Test
    public void cancelledCameraDeletesItsFileAndOpensNothing() throws Exception {
        AllInOneActivity activity = AppTesting.startHome();
        CameraPreviewActivity camera = Robolectric.buildActivity(CameraPreviewActivity.class).setup().get();
        Intent capture = shadowOf(camera).getNextStartedActivity();
        shadowOf(camera).receiveResult(capture, Activity.RESULT_CANCELED, null);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(camera).getResultCode());
        File folder = new File(camera.getExternalFilesDir(null), camera.getString(R.string.photoFolder));
        // A cancelled capture leaves the photo folder empty and the screen's result code set to
        // cancelled.
        assertEquals(0, folder.list().length);
        assertFalse(AppTesting.top(activity) instanceof ChooseProcessingFragment);
    }
}
