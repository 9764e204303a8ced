/*
 * Checks two static helpers of AllocationMemory on small bitmaps. restoreColor rewrites an erased
 * cut in place, keeping each pixel's alpha and taking its colour from the original photo stretched
 * to the cut's size. addAlphaChannel reads a JPEG and writes a PNG whose transparency comes from
 * companions named with -alpha.png and -mask.png, either of which may be absent.
 */
package com.zentenia.core;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.zentenia.testing.AppTesting;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The eraser's colour restore and the backgrounds' alpha merge. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AllocationMemoryTest {

    private static Bitmap filled(int width, int height, int colour) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour);
        return bitmap;
    }

    @Test
    public void restoreColorKeepsTheAlphaAndTakesTheColoursOfTheStretchedOriginal() throws Exception {
        File original = AppTesting.photo("original.png", 40, 40);
        Bitmap erased = filled(20, 20, Color.GRAY);
        for (int x = 0; x < 20; x++) {
            erased.setPixel(x, 5, Color.TRANSPARENT);
        }
        // A half-transparent grey pixel, to show that partial alpha survives while its colour is
        // replaced.
        erased.setPixel(15, 15, 0x80808080);
        String path = AppTesting.save(erased, "erase_manual.png").getPath();

        AllocationMemory.restoreColor(original.getPath(), path);
        Bitmap result = AppTesting.load(path);
        // The 40 × 40 original is fitted onto the 20 × 20 cut, so its red left half lands on
        // columns 0-9 and its blue right half on 10-19: (3, 10) is red and (16, 10) blue.
        assertEquals(20, result.getWidth());
        assertEquals(0, result.getPixel(3, 5) >>> 24);
        assertEquals(0xFFFF0000, result.getPixel(3, 10));
        assertEquals(0xFF0000FF, result.getPixel(16, 10));
        assertEquals(0x800000FF, result.getPixel(15, 15));
    }

    @Test
    public void addAlphaChannelTakesTheTransparencyOfTheAlphaAndMaskCompanions() throws Exception {
        String jpg = AppTesting.save(filled(20, 20, Color.GREEN), "sea.jpg").getPath();
        Bitmap alpha = filled(10, 10, Color.WHITE);
        Bitmap mask = filled(20, 20, Color.BLACK);
        for (int i = 0; i < 10; i++) {
            for (int j = 0; j < 5; j++) {
                alpha.setPixel(i, j, Color.TRANSPARENT);
            }
            for (int j = 0; j < 20; j++) {
                mask.setPixel(i, j, Color.TRANSPARENT);
            }
        }
        AppTesting.save(alpha, "sea-alpha.png");
        String out = jpg.replace(".jpg", ".png");

        // The mask companion has not been written yet, so this run takes its transparency from the
        // alpha file alone.
        AllocationMemory.addAlphaChannel(jpg, jpg.replace(".jpg", "-alpha.png"), jpg.replace(".jpg", "-mask.png"), out);
        Bitmap withoutMask = AppTesting.load(out);
        assertEquals(0, withoutMask.getPixel(5, 5) >>> 24);
        // The 10 × 10 alpha file is stretched over the 20 × 20 picture, so its five transparent
        // rows cover rows 0-9: (5, 5) is clear and (5, 15) opaque. Green is checked above 0xF0,
        // not exactly, since JPEG is lossy.
        assertEquals(0xFF, withoutMask.getPixel(5, 15) >>> 24);
        assertTrue((withoutMask.getPixel(5, 15) >> 8 & 0xFF) > 0xF0);

        AppTesting.save(mask, "sea-mask.png");
        AllocationMemory.addAlphaChannel(jpg, jpg.replace(".jpg", "-alpha.png"), jpg.replace(".jpg", "-mask.png"), out);
        Bitmap withMask = AppTesting.load(out);
        // With the mask present, its transparent left half clears (5, 15) even though the alpha
        // file is opaque there.
        assertEquals(0, withMask.getPixel(5, 15) >>> 24);
        assertEquals(0xFF, withMask.getPixel(15, 15) >>> 24);
    }
}
