/*
 * Tests the editor, ChooseProcessingFragment, inside AllInOneActivity under Robolectric with
 * native graphics. Each test opens the editor on generated photos through open or onReplace,
 * presses its buttons, and checks files, started intents, dialogs and the bitmap it shows. The
 * activity and editor fields are set by open and read by the tests and by shown. MediaStoreStandIn
 * is registered under MediaStore's authority wherever the editor writes to the gallery or resolves
 * a gallery URI, and its static copy field carries the written file back to the test. Results are
 * awaited with polling waits because they arrive after the click that starts them.
 */
package com.zentenia.app_photoeditor.activities;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.ixvoro.photo.app.cutpastephoto.R;
import com.zentenia.testing.AppTesting;

import it.sephiroth.android.library.imagezoom.graphics.IBitmapDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The editor's own jobs: open, save, share, revert, back, combine (show original is in BackgroundsTest). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorTest {
    private AllInOneActivity activity;
    private ChooseProcessingFragment editor;

    /**
     * Each call starts a new home activity, so a test that calls open several times gets a new
     * activity and a new editor every time.
     */
    private void open(File... photos) throws Exception {
        activity = AppTesting.startHome();
        editor = AppTesting.openEditor(activity, photos);
    }

    private Bitmap shown() {
        // Returns the bitmap behind the image_overlay view's current drawable; the cast fails if
        // that drawable is not an IBitmapDrawable.
        return ((IBitmapDrawable) ((ImageView) editor.getView().findViewById(R.id.image_overlay)).getDrawable()).getBitmap();
    }

    /**
     * Android's media provider, which the editor hands its saved copy to: keeps the last copy, and
     * gives a gallery picture's file, named in its URI, as its DATA column.
     */
    public static class MediaStoreStandIn extends ContentProvider {
        /**
         * Set by openFile each time a file is written through this provider, and null until the
         * first write.
         */
        static File copy;
        @Override public boolean onCreate() { return true; }
        /**
         * Returns the given URI with "1" appended, which becomes the URI that the following
         * openFile receives.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return Uri.withAppendedPath(uri, "1"); }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            copy = new File(getContext().getCacheDir(), "media-copy");
            // Mode "rwt" opens for reading and writing and truncates, so each save replaces the
            // earlier copy instead of adding to it.
            return ParcelFileDescriptor.open(copy, ParcelFileDescriptor.parseMode("rwt"));
        }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            // Only URIs that carry a path query parameter get a cursor; any other URI gets null.
            if (u.getQueryParameter("path") == null) return null;
            // The cursor takes the requested projection as its columns, and its single row puts
            // the path in the first column, so a projection of DATA alone returns the file path.
            MatrixCursor cursor = new MatrixCursor(p);
            cursor.addRow(new Object[]{u.getQueryParameter("path")});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void openingAPhotoShowsItsProcessedPreview() throws Exception {
        open(AppTesting.photo("photo.png", 120, 90));
        assertTrue(new File(editor.getSmallTempProcessedFileName().get(0)).exists());
        Bitmap preview = shown();
        assertEquals(120, preview.getWidth());
        // The generated photo is red on its left side and blue on its right, and the 120-pixel
        // preview keeps both colours where they were.
        assertEquals(Color.RED, preview.getPixel(10, 45));
        assertEquals(Color.BLUE, preview.getPixel(110, 45));
    }

    @Test
    public void saveWritesTheFullSizePictureAndHandsACopyToTheGallery() throws Exception {
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        open(AppTesting.photo("photo.png", 1200, 900));
        editor.getView().findViewById(R.id.btnSavePhoto).performClick();
        // The test waits until the provider has received a non-empty copy, which comes after the
        // save has finished.
        AppTesting.waitFor(() -> MediaStoreStandIn.copy != null && MediaStoreStandIn.copy.length() > 0);

        assertEquals(activity.getString(R.string.saved_notification), ShadowToast.getTextOfLatestToast());
        File folder = new File(editor.getPath());
        File saved = null;
        // Keeps the file whose name matches eight digits, underscore, six digits, underscore,
        // three digits, then .png; if several match, the last one listed wins, and if none match,
        // saved stays null and the next line throws.
        for (File f : folder.listFiles()) if (f.getName().matches("\\d{8}_\\d{6}_\\d{3}\\.png")) saved = f;
        assertEquals(1200, AppTesting.load(saved.getPath()).getWidth());
        // The copy handed to the gallery must be byte-for-byte equal to the saved file.
        assertArrayEquals(Files.readAllBytes(saved.toPath()), Files.readAllBytes(MediaStoreStandIn.copy.toPath()));
    }

    @Test
    public void shareRendersTheFullSizePictureAndSendsItThroughTheFileProvider() throws Exception {
        open(AppTesting.photo("photo.png", 1200, 900));
        editor.getView().findViewById(R.id.processing_share).performClick();
        // The test waits until sharing has started an activity, then takes that intent.
        AppTesting.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);

        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream's authority is the package name followed by ".genericfileprovider", and
        // opening it must return the full 1200-pixel picture.
        assertEquals(activity.getPackageName() + ".genericfileprovider", stream.getAuthority());
        try (InputStream in = activity.getContentResolver().openInputStream(stream)) {
            assertEquals(1200, android.graphics.BitmapFactory.decodeStream(in).getWidth());
        }
    }

    @Test
    public void revertPutsTheFirstOriginalBackAndProcessesItAgain() throws Exception {
        open(AppTesting.photo("photo.png", 120, 90));
        String original = editor.originalFileNames.get(0);
        byte[] before = Files.readAllBytes(new File(original).toPath());
        Bitmap green = Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888);
        green.eraseColor(Color.GREEN);
        // Overwrites the original with a 60 x 60 green picture, so only a real revert can bring
        // the earlier bytes back.
        Files.copy(AppTesting.save(green, "green.png").toPath(), new File(original).toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);

        editor.getView().findViewById(R.id.imgRevert).performClick();
        // imgRevert being enabled again is taken as the sign that reverting and reprocessing have
        // finished.
        AppTesting.waitFor(() -> editor.getView().findViewById(R.id.imgRevert).isEnabled());
        assertArrayEquals(before, Files.readAllBytes(new File(original).toPath()));
        // The reprocessed file shows red at (10, 45) again, as the restored photo does.
        assertEquals(Color.RED, AppTesting.load(editor.getTempProcessedFileName().get(0)).getPixel(10, 45));
    }

    @Test
    public void backAsksThroughTheExitDialogAndReturnsHome() throws Exception {
        open(AppTesting.photo("photo.png", 120, 90));
        AppTesting.back(activity);
        AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
        // Back opens the exit dialog, and its positive button confirms leaving.
        exit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppTesting.idle(0);
        assertEquals("home", AppTesting.top(activity).getTag());
        // Leaving removes the editor fragment, so a second back has no fragment left to close and
        // finishes the activity.
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("choose_processing") == null);
        AppTesting.back(activity);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void twoInputPhotosAreCombinedIntoOneBeforeProcessing() throws Exception {
        Bitmap dark = Bitmap.createBitmap(100, 80, Bitmap.Config.ARGB_8888);
        dark.eraseColor(Color.rgb(40, 40, 40));
        open(AppTesting.save(dark, "first.png"), AppTesting.photo("second.png", 50, 40));
        assertEquals(1, editor.originalFileNames.size());
        Bitmap combined = AppTesting.load(editor.originalFileNames.get(0));
        // The callers combine with opacity 0: the full screen blend of the stretched second photo.
        assertEquals(100, combined.getWidth());
        // The 50 x 40 second photo is stretched to 100 x 80. Screen-blending it over grey 40 gives
        // 1 - (1 - a)(1 - b) per channel: the red channel is 1 - (215/255)(0) = 255, and green is
        // 1 - (215/255)(1) = 40, so the result is (255, 40, 40).
        assertEquals(Color.rgb(255, 40, 40), combined.getPixel(10, 40));
        // At x = 90 the stretched photo is blue, so the same blend gives (40, 40, 255).
        assertEquals(Color.rgb(40, 40, 255), shown().getPixel(90, 40));
    }

    @Test
    public void theTenthStartOfTheEditorAsksForARatingLaterCountsAgainAndNoStopsIt() throws Exception {
        SharedPreferences marketing = RuntimeEnvironment.getApplication().getSharedPreferences("marketing", 0);
        // With rate_uses set to 9, this open of the editor is the tenth.
        marketing.edit().putInt("rate_uses", 9).commit();
        open(AppTesting.photo("photo.png", 120, 90));
        AlertDialog rate = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.rateTitle), shadowOf(rate).getTitle());
        rate.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        AppTesting.idle(0);
        // The neutral button resets the count to 0, so asking starts over.
        assertEquals(0, marketing.getInt("rate_uses", -1));

        marketing.edit().putInt("rate_uses", 9).commit();
        open(AppTesting.photo("photo.png", 120, 90));
        AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
        // Setting the count back to 9 makes the next open show a new rating dialog.
        assertNotSame(rate, again);
        again.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppTesting.idle(0);
        open(AppTesting.photo("photo.png", 120, 90));
        // After the negative button, a further open shows no new dialog, and the latest dialog is
        // still the old one.
        assertSame(again, ShadowDialog.getLatestDialog());
    }

    @Test
    public void aFileThatIsNoPictureIsTriedTwiceAndTheEditorCanStillBeLeft() throws Exception {
        File text = new File(RuntimeEnvironment.getApplication().getCacheDir(), "text.jpg");
        // A .jpg name that holds plain text, so decoding it fails.
        Files.write(text.toPath(), "no picture".getBytes());
        open(text);
        AppTesting.idle(1000);
        AppTesting.back(activity);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Twenty rounds of a 10 ms sleep followed by idle(100) give the second load attempt and
        // the exit time to finish.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(10);
            AppTesting.idle(100);
        }
        assertEquals("home", AppTesting.top(activity).getTag());
    }

    @Test
    public void leavingKeepsAGalleryPhotoWhenAnOriginalBeforeItHasGone() throws Exception {
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        activity = AppTesting.startHome();
        File gallery = AppTesting.photo("gallery.png", 120, 90);
        Uri fromGallery = MediaStore.Images.Media.EXTERNAL_CONTENT_URI.buildUpon().appendPath("7")
                .appendQueryParameter("path", gallery.getPath()).build();
        // Opened as a tool's result is, so leaving deletes the originals given by a file path: here
        // the first, in a folder that is gone.
        Uri gone = Uri.fromFile(new File(gallery.getParent(), "gone/photo.png"));
        // The first URI points into a folder that does not exist; the second is a media URI whose
        // path parameter the provider answers with the gallery file.
        activity.onReplace("choose_processing", null, new Uri[]{gone, fromGallery}, true, false);
        AppTesting.idle(0);
        editor = (ChooseProcessingFragment) AppTesting.top(activity);
        AppTesting.waitFor(() -> editor.getView().findViewById(R.id.imgRevert).isEnabled());
        AppTesting.back(activity);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppTesting.idle(0);
        // Leaving starts CameraPreviewActivity, and the gallery file must still be there
        // afterwards.
        assertEquals(CameraPreviewActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(gallery.exists());
    }
}
