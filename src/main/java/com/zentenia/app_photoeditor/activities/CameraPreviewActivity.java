/*
 * Picks a new JPEG file name in the photo folder, shares it as a content Uri and asks a camera app
 * to write the photo there. onActivityResult then either returns an Intent that opens the editor
 * on that file or deletes the file. The photo field carries the file from onCreate to
 * onActivityResult.
 */
package com.zentenia.app_photoeditor.activities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.ixvoro.photo.app.cutpastephoto.R;
import com.zentenia.core.Utils;

import java.io.File;

/**
 * Takes a photo with the system camera app into the photo folder and hands it to
 * AllInOneActivity, which opens the editor ("replace_fragment") on it ("imgUris").
 */
public class CameraPreviewActivity extends Activity {
    /**
     * Request code that lets onActivityResult ignore results meant for other requests.
     */
    private static final int TAKE_PHOTO = 1;
    private File photo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        photo = new File(Utils.getFullFileName(this, getString(R.string.photoFolder), "jpg"));
        Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // FileProvider only returns a Uri for an authority that a provider in the app declares,
        // here the package name plus ".genericfileprovider".
        capture.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, getPackageName() + ".genericfileprovider", photo));
        // Lets the camera app write to the content Uri it was given.
        capture.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        try {
            startActivityForResult(capture, TAKE_PHOTO);
        } catch (ActivityNotFoundException e) {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != TAKE_PHOTO) return;
        // RESULT_OK alone is not enough: File.length() is 0 for an empty or missing file, so that
        // case also ends up in the else branch.
        if (resultCode == RESULT_OK && photo.length() > 0) {
            Intent result = new Intent();
            result.putExtra("replace_fragment", "choose_processing");
            result.putExtra("imgUris", new Parcelable[]{Uri.fromFile(photo)});
            result.putExtra("returnToCameraActivity", true);
            setResult(RESULT_OK, result);
        } else {
            // Removes whatever partial or empty file the camera app left behind.
            photo.delete();
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
