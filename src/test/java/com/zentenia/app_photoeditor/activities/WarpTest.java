/*
 * Exercises the warp screen on a photo the assertions expect to be red on its left half and blue
 * on its right. A held touch pulls colour toward the finger, the grid button toggles an overlay
 * without changing the warp, restore undoes it, and next writes the warped photo at full size into
 * the editor. A second test turns the photo folder into a plain file so that saving fails. touch,
 * shot, blue and red are public static helpers, and MarkImageTest also uses touch.
 */
package com.zentenia.app_photoeditor.activities;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.ixvoro.photo.app.cutpastephoto.R;
import com.zentenia.core.Utils;
import com.zentenia.testing.AppTesting;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Warp: pull, grid, restore, save into the editor, back home. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WarpTest {

    public static void touch(View view, int action, float x, float y) {
        // Down time and event time are both now, and the event goes straight to the view's
        // dispatchTouchEvent, so no window or input queue is involved.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** Holds the finger down at (x, y) for a while, as a drag that stays on one spot. */
    private static void drag(View view, float x, float y) {
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        for (int i = 0; i < 30; i++) {
            // Moves alternate between y and y + 1, so each of the 30 events reports a one-pixel
            // change while the finger stays on the spot.
            touch(view, MotionEvent.ACTION_MOVE, x, y + i % 2);
        }
        touch(view, MotionEvent.ACTION_UP, x, y);
    }

    public static Bitmap shot(View view) {
        // Renders the view in software into a bitmap of its own size, for pixel checks and sameAs
        // comparisons.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    public static boolean blue(int pixel) {
        // Thresholds rather than exact values, so colours softened by scaling or warping still
        // count: blue needs its channel above 200 and red below 50.
        return (pixel & 0xFF) > 200 && (pixel >> 16 & 0xFF) < 50;
    }

    public static boolean red(int pixel) {
        return (pixel >> 16 & 0xFF) > 200 && (pixel & 0xFF) < 50;
    }

    private static WarpFragment add(AllInOneActivity activity, File photo) {
        WarpFragment warp = WarpFragment.newInstance(new Uri[]{Uri.fromFile(photo)}, false);
        activity.getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, warp, "warp").commitNow();
        AppTesting.idle(0);
        return warp;
    }

    @Test
    public void aPullDragMovesPixelsTowardItAndNextSavesTheWarpedFullSizePhotoIntoTheEditor() throws Exception {
        AllInOneActivity activity = AppTesting.startHome();
        File photo = AppTesting.photo("photo.png", 800, 400);
        View screen = add(activity, photo).getView();
        View warpView = screen.findViewById(R.id.warpView);
        // The preview fills the view's width, so its middle is the red and blue border.
        int cx = warpView.getWidth() / 2, cy = warpView.getHeight() / 2;
        Bitmap before = shot(warpView);
        // 20 pixels either side of the centre, the untouched preview is red on the left and blue
        // on the right.
        assertTrue(red(before.getPixel(cx - 20, cy)));
        assertTrue(blue(before.getPixel(cx + 20, cy)));

        drag(warpView, cx - 16, cy);
        Bitmap warped = shot(warpView);
        // After holding at cx - 16, the point 6 pixels left of the border has turned blue: the
        // right half's colour was pulled left across the border.
        assertTrue(blue(warped.getPixel(cx - 6, cy)));

        screen.findViewById(R.id.grid).performClick();
        // The grid changes the drawn view while it is on, and switching it off gives back exactly
        // the warped picture, so the grid is drawn over the warp, not into it.
        assertFalse(shot(warpView).sameAs(warped));
        screen.findViewById(R.id.grid).performClick();
        assertTrue(shot(warpView).sameAs(warped));
        screen.findViewById(R.id.restore).performClick();
        assertTrue(shot(warpView).sameAs(before));

        drag(warpView, cx - 16, cy);
        // Maps view pixels to photo pixels, since the preview fills the view's width; the view's
        // cx - 6 becomes 400 - 6 × scale on the 800-pixel photo.
        float scale = 800f / warpView.getWidth();
        screen.findViewById(R.id.activity_document_touch_next).performClick();
        AppTesting.waitFor(() -> AppTesting.top(activity) instanceof ChooseProcessingFragment);
        Bitmap saved = AppTesting.load(((ChooseProcessingFragment) AppTesting.top(activity)).originalFileNames.get(0));
        assertEquals(800, saved.getWidth());
        assertEquals(400, saved.getHeight());
        assertTrue(blue(saved.getPixel(Math.round(400 - 6 * scale), 200)));
        // 60 view pixels left of the border lies beyond the pull, so the full-size photo is still
        // red there.
        assertTrue(red(saved.getPixel(Math.round(400 - 60 * scale), 200)));

        // The back key on the warp screen goes home, as it was not started from the camera.
        add(activity, photo);
        activity.onBackPressed();
        AppTesting.idle(0);
        assertEquals("home", AppTesting.top(activity).getTag());
    }

    @Test
    public void aSaveThatCannotBeWrittenIsReportedAndTheWarpScreenStays() throws Exception {
        AllInOneActivity activity = AppTesting.startHome();
        View screen = add(activity, AppTesting.photo("photo.png", 80, 40)).getView();
        // A file where the photo folder should be, so nothing can be written into it.
        File folder = new File(Utils.getFolderPath(activity, activity.getString(R.string.photoFolder)));
        // The folder is emptied first because File.delete fails on a non-empty directory; both the
        // delete and createNewFile must succeed for the setup to hold.
        for (File file : folder.listFiles()) file.delete();
        assertTrue(folder.delete() && folder.createNewFile());
        screen.findViewById(R.id.activity_document_touch_next).performClick();
        AppTesting.waitFor(() -> "Saving failed".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("warp", AppTesting.top(activity).getTag());
    }
}
