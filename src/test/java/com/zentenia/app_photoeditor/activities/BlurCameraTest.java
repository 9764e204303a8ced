/*
 * Drives the blur screen from start to save on a 100 x 100 test photo. The screen is opened with
 * onReplace, and the test waits for the view's saved bitmap. Strokes are dragged in view pixels,
 * while assertions read the saved bitmap in picture pixels. The brush, eraser and blur-size steps
 * share one view, one bar and one stroke, so each assertion depends on the state the step before
 * it left. Saving ends on the editor, whose first original file name is loaded and checked.
 */
package com.zentenia.app_photoeditor.activities;

import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.SeekBar;

import com.ixvoro.photo.app.cutpastephoto.R;
import com.zentenia.testing.AppTesting;
import com.zentenia.views.BlurCameraView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Blur camera: the blurred copy under the photo, brush, eraser, blur size, save. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BlurCameraTest {

    /**
     * Masks the low byte of an ARGB pixel, which is its blue channel: 0xFF0000FF gives 255 and
     * 0xFFFF0000 gives 0.
     */
    private static int blue(int pixel) {
        return pixel & 0xFF;
    }

    @Test
    public void theBrushShowsTheBlurTheEraserRestoresTheBarReblursAndSaveOpensTheEditor() throws Exception {
        AllInOneActivity activity = AppTesting.startHome();
        Uri[] uris = {Uri.fromFile(AppTesting.photo("blur.png", 100, 100))};
        activity.onReplace("blur", null, uris, true, false);
        AppTesting.idle(0);
        View screen = AppTesting.top(activity).getView();
        BlurCameraView view = screen.findViewById(R.id.eraser_image);
        // The saved bitmap only appears once the screen has loaded the photo, so every later pixel
        // read depends on this wait.
        AppTesting.waitFor(() -> view.getSavedBitmap() != null);
        // Saving draws the picture unscaled; the view still shows it scaled up to its corner.
        assertTrue(WarpTest.blue(WarpTest.shot(view).getPixel(view.getWidth() - 1, view.getHeight() - 1)));
        // The view shows the picture scaled up to cover it; touches are in view pixels.
        float s = Math.max(view.getWidth(), view.getHeight()) / 100f;
        // Four points run left to right along y = 50 of the picture, from x = 25 to 55, each
        // scaled by s into view pixels; for a 400-pixel view s is 4, so the first point is (100,
        // 200).
        float[] stroke = {25 * s, 50 * s, 35 * s, 50 * s, 45 * s, 50 * s, 55 * s, 50 * s};
        SeekBar bar = screen.findViewById(R.id.sbStrokeWidth);
        // The bar starts at 25, which is the blur size the comment below relies on.
        assertEquals(25, bar.getProgress());

        // Red meets blue at x = 50: under the photo, the blur of 25 pixels mixes them at x = 45.
        assertEquals(0xFFFF0000, view.getSavedBitmap().getPixel(45, 50));
        AppTesting.drag(view, stroke);
        int blurred = view.getSavedBitmap().getPixel(45, 50);
        // After the brush, (45, 50) shows the blurred layer: it keeps over 120 red but takes in
        // over 40 blue from the right half.
        assertTrue(blue(blurred) > 40 && (blurred >> 16 & 0xFF) > 120);
        // (60, 10) is far from the stroke, so it stays pure blue.
        assertEquals(0xFF0000FF, view.getSavedBitmap().getPixel(60, 10));

        screen.findViewById(R.id.btnEraser).performClick();
        // The same stroke in eraser mode brings back the unblurred red at (45, 50).
        AppTesting.drag(view, stroke);
        assertEquals(0xFFFF0000, view.getSavedBitmap().getPixel(45, 50));

        screen.findViewById(R.id.btnBrush).performClick();
        AppTesting.drag(view, stroke);
        screen.findViewById(R.id.btnBlur).performClick();
        bar.setProgress(5);
        // setProgress on its own does not call onStopTrackingTouch, so the test calls the bar's
        // listener directly to start the reblur.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        View lock = screen.findViewById(R.id.imgLockScreen);
        // The test waits until the lock view is hidden as the sign that the reblur has finished.
        AppTesting.waitFor(() -> lock.getVisibility() != View.VISIBLE);
        // At size 5 the blur from the border at x = 50 no longer reaches x = 45, so blue there
        // drops below 25.
        assertTrue(blue(view.getSavedBitmap().getPixel(45, 50)) < 25);

        screen.findViewById(R.id.imgSaveHdr).performClick();
        AppTesting.idle(0);
        String saved = ((ChooseProcessingFragment) AppTesting.top(activity)).originalFileNames.get(0);
        assertTrue(saved.endsWith("/erase_manual.png"));
        Bitmap result = AppTesting.load(saved);
        // The saved file keeps the brushed point mostly red, while (52, 50), just right of the
        // border, stays mostly blue.
        assertTrue(blue(result.getPixel(45, 50)) < 25 && blue(result.getPixel(52, 50)) > 150);
        assertEquals(0xFF0000FF, result.getPixel(60, 10));
    }
}
