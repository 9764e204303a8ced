package com.zentenia.app_photoeditor.activities;

import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.SeekBar;

import com.ixvoro.photo.app.cutpastephoto.R;
import com.zentenia.testing.AppTesting;
import com.zentenia.views.ColorTouchView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Colour touch: a grey copy over the colour photo, the brush shows the colour, undo, save. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ColorTouchTest {

    private static boolean grey(int pixel) {
        int r = (pixel >> 16) & 0xFF;
        return r == ((pixel >> 8) & 0xFF) && r == (pixel & 0xFF) && r > 0 && r < 255;
    }

    /** The colour touch screen on a 60 x 60 photo, opened from the editor as the start panel does. */
    private static View open(AllInOneActivity activity) throws Exception {
        Uri[] uris = {Uri.fromFile(AppTesting.photo("colour.png", 60, 60))};
        // The editor keeps the colour original that this screen shows under the grey copy.
        activity.onReplace("choose_processing", null, uris, false, true);
        AppTesting.idle(0);
        View revert = AppTesting.top(activity).getView().findViewById(R.id.imgRevert);
        AppTesting.waitFor(() -> revert.isEnabled());

        activity.onReplace("color", null, uris, true, false);
        AppTesting.idle(0);
        View screen = AppTesting.top(activity).getView();
        ColorTouchView view = screen.findViewById(R.id.eraser_image);
        AppTesting.waitFor(() -> view.getImageBitmap() != null);
        // Shown once before any touch, which fits the picture to the view.
        WarpTest.shot(view);
        return screen;
    }

    /** A stroke across (5..20, 30) of the picture; the view shows it scaled up to cover it. */
    private static float brush(ColorTouchView view) {
        float s = Math.max(view.getWidth(), view.getHeight()) / 60f;
        AppTesting.drag(view, 5 * s, 30 * s, 10 * s, 30 * s, 15 * s, 30 * s, 20 * s, 30 * s);
        return s;
    }

    @Test
    public void theBrushShowsTheColourUndoReloadsAndSaveOpensTheEditorOnTheResult() throws Exception {
        AllInOneActivity activity = AppTesting.startHome();
        View screen = open(activity);
        ColorTouchView view = screen.findViewById(R.id.eraser_image);
        SeekBar bar = screen.findViewById(R.id.sbStrokeWidth);
        assertEquals(25, bar.getProgress());
        assertTrue(grey(view.getSavedBitmap().getPixel(10, 30)));
        // Saving draws the picture unscaled; the view still shows it scaled up to its corner.
        assertTrue(grey(WarpTest.shot(view).getPixel(view.getWidth() - 1, view.getHeight() - 1)));

        float s = brush(view);
        assertEquals(0xFFFF0000, view.getSavedBitmap().getPixel(10, 30));
        assertTrue(grey(view.getSavedBitmap().getPixel(10, 5)));

        Bitmap brushed = view.getImageBitmap();
        screen.findViewById(R.id.btnUndo).performClick();
        AppTesting.waitFor(() -> view.getImageBitmap() != brushed);
        assertTrue(grey(view.getSavedBitmap().getPixel(10, 30)));

        // After undo the bar sets the brush again: the widest brush reaches 7 pixels off the stroke
        bar.setProgress(100);
        AppTesting.drag(view, 40 * s, 30 * s, 45 * s, 30 * s, 50 * s, 30 * s, 55 * s, 30 * s);
        screen.findViewById(R.id.imgSaveHdr).performClick();
        AppTesting.idle(0);
        String saved = ((ChooseProcessingFragment) AppTesting.top(activity)).originalFileNames.get(0);
        assertTrue(saved.endsWith("/erase_manual.png"));
        Bitmap result = AppTesting.load(saved);
        assertEquals(0xFF0000FF, result.getPixel(50, 30));
        assertEquals(0xFF0000FF, result.getPixel(50, 37));
        assertTrue(grey(result.getPixel(10, 30)));
    }

    @Test
    public void blurModeBlursTheGreyCopyAndKeepsTheColourBrushedIn() throws Exception {
        View screen = open(AppTesting.startHome());
        ColorTouchView view = screen.findViewById(R.id.eraser_image);
        brush(view);
        Bitmap brushed = view.getImageBitmap();
        screen.findViewById(R.id.btnBlur).performClick();
        SeekBar bar = screen.findViewById(R.id.sbStrokeWidth);
        bar.setProgress(10);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        AppTesting.waitFor(() -> view.getImageBitmap() != brushed);
        assertEquals(0xFFFF0000, view.getSavedBitmap().getPixel(10, 30));
        // Left of the border, the grey of red (76) takes in the grey of blue (29).
        int edge = view.getSavedBitmap().getPixel(27, 5);
        assertTrue(grey(edge) && (edge & 0xFF) < 70);
    }
}
