package com.zentenia.app_photoeditor.activities;

import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;

import com.ixvoro.photo.app.cutpastephoto.R;
import com.zentenia.testing.AppTesting;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import static org.junit.Assert.assertEquals;

/** Background eraser: cut along a drawn contour, save opens the manual eraser. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BackgroundEraserTest {

    @Test
    public void aClosedContourKeepsWhatLiesInsideAndSaveOpensTheManualEraser() throws Exception {
        AllInOneActivity activity = AppTesting.startHome();
        File photo = AppTesting.photo("person.png", 100, 100);
        activity.onReplace("background_eraser", null, new Uri[]{Uri.fromFile(photo)}, true, false);
        AppTesting.idle(0);
        View screen = AppTesting.top(activity).getView();
        View eraser = screen.findViewById(R.id.eraser_image);

        // A closed square contour around the middle, drawn in small steps.
        AppTesting.drag(eraser, 20, 20, 40, 20, 60, 20, 80, 20, 80, 40, 80, 60, 80, 80,
                60, 80, 40, 80, 20, 80, 20, 60, 20, 40, 20, 20);
        screen.findViewById(R.id.imgSaveHdr).performClick();
        AppTesting.idle(0);

        BackgroundManualEraserFragment manual = (BackgroundManualEraserFragment) AppTesting.top(activity);
        Bitmap cut = AppTesting.load(manual.originalFileNames.get(0));
        assertEquals(0, cut.getPixel(5, 5) >>> 24);
        assertEquals(0, cut.getPixel(95, 95) >>> 24);
        assertEquals(0xFFFF0000, cut.getPixel(40, 50));
        assertEquals(0xFF0000FF, cut.getPixel(60, 50));

        // The back key reaches the screen on top: the manual eraser goes back to the cut.
        AppTesting.back(activity);
        assertEquals("background_eraser", AppTesting.top(activity).getTag());
    }
}
