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

/** J18 colour touch: a grey copy over the colour photo, the brush shows the colour, undo, save. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ColorTouchTest {

    private static boolean grey(int pixel) {
        int r = (pixel >> 16) & 0xFF;
        return r == ((pixel >> 8) & 0xFF) && r == (pixel & 0xFF) && r > 0 && r < 255;
    }

    @Test
    public void theBrushShowsTheColourUndoReloadsAndSaveOpensTheEditorOnTheResult() throws Exception {
        AllInOneActivity activity = AppTesting.startHome();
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
        SeekBar bar = screen.findViewById(R.id.sbStrokeWidth);
        assertEquals(25, bar.getProgress());
        AppTesting.waitFor(() -> view.getImageBitmap() != null);
        assertTrue(grey(view.getSavedBitmap().getPixel(10, 30)));

        // The view shows the picture scaled up to cover it; touches are in view pixels.
        float s = Math.max(view.getWidth(), view.getHeight()) / 60f;
        AppTesting.drag(view, 5 * s, 30 * s, 10 * s, 30 * s, 15 * s, 30 * s, 20 * s, 30 * s);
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
}
