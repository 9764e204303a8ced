/*
 * Opens the background eraser on a photo, then the manual eraser on a prepared grey cut, erases a
 * horizontal stroke through the cut and saves. The assertions check three things: the result is
 * written to the photo folder as erase_manual.png, both the stroke and the cut's untouched frame
 * are transparent, and the kept pixels carry the photo's red and blue rather than the cut's grey.
 */
package com.zentenia.app_photoeditor.activities;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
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

/** Manual eraser: strokes erase, save restores the original's colours and opens the editor. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ManualEraserTest {

    @Test
    public void aStrokeErasesAndSaveWritesTheCutInTheOriginalColoursAndOpensTheEditor() throws Exception {
        AllInOneActivity activity = AppTesting.startHome();
        File original = AppTesting.photo("person.png", 100, 100);
        activity.onReplace("background_eraser", null, new Uri[]{Uri.fromFile(original)}, true, false);
        AppTesting.idle(0);
        // The cut as the background eraser hands it on, here in grey, with a transparent border.
        Bitmap cut = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(cut);
        // The clip leaves a 10-pixel frame the grey never reaches, and a new ARGB_8888 bitmap
        // starts fully transparent, so that frame is the transparent border.
        canvas.clipRect(10, 10, 90, 90);
        canvas.drawColor(Color.GRAY);
        File cutFile = AppTesting.save(cut, "erase.png");
        activity.onReplace("background_manual_eraser", null, new Uri[]{Uri.fromFile(cutFile)}, true, false);
        AppTesting.idle(0);

        View screen = AppTesting.top(activity).getView();
        // The stroke runs through view points along y = 50 from x 30 to x 70; the check on pixel
        // (50, 50) below expects it to cross the picture's centre.
        AppTesting.drag(screen.findViewById(R.id.eraser_image), 30, 50, 40, 50, 50, 50, 60, 50, 70, 50);
        screen.findViewById(R.id.imgSaveHdr).performClick();
        AppTesting.waitFor(() -> AppTesting.top(activity) instanceof ChooseProcessingFragment);

        String saved = ((ChooseProcessingFragment) AppTesting.top(activity)).originalFileNames.get(0);
        assertEquals(new File(activity.getExternalFilesDir(null), activity.getString(R.string.photoFolder) + "/erase_manual.png").getPath(), saved);
        Bitmap result = AppTesting.load(saved);
        assertEquals(0, result.getPixel(50, 50) >>> 24);
        assertEquals(0, result.getPixel(5, 5) >>> 24);
        // Both pixels were grey in the cut; the assertions expect red on the left half and blue on
        // the right half, the colours of the first photo.
        assertEquals(0xFFFF0000, result.getPixel(30, 20));
        assertEquals(0xFF0000FF, result.getPixel(70, 80));
    }
}
