package com.zentenia.views;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;

import static com.zentenia.app_photoeditor.activities.MarkImageTest.colour;
import static com.zentenia.app_photoeditor.activities.MarkImageTest.stripes;
import static com.zentenia.app_photoeditor.activities.WarpTest.blue;
import static com.zentenia.app_photoeditor.activities.WarpTest.red;
import static com.zentenia.app_photoeditor.activities.WarpTest.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The rules under the warp and mark screens: the warp tools, the marked lines, the squeeze. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WarpViewsTest {

    /** The 100×100 picture, red left and blue right, warped by the given touches (x, y pairs). */
    private static Bitmap warp(WarpView view, int mode, float... points) {
        view.setMode(mode);
        touch(view, MotionEvent.ACTION_DOWN, points[0], points[1]);
        for (int i = 0; i < points.length; i += 2) {
            for (int repeat = 0; repeat < 20; repeat++) {
                touch(view, MotionEvent.ACTION_MOVE, points[i], points[i + 1]);
            }
        }
        touch(view, MotionEvent.ACTION_UP, points[points.length - 2], points[points.length - 1]);
        Bitmap picture = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(picture);
        canvas.drawColor(Color.RED);
        canvas.clipRect(50, 0, 100, 100);
        canvas.drawColor(Color.BLUE);
        view.recalcAndDraw(picture);
        return view.getWarpBitmap();
    }

    @Test
    public void pushDrivesPixelsAwayMoveCarriesThemAlongAndTheEraserBringsThemBack() {
        WarpView view = new WarpView(RuntimeEnvironment.getApplication(), null);
        view.layout(0, 0, 100, 100);
        view.setWarpBitmap(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));

        // Pushing on the red side drives the border into the blue.
        assertTrue(red(warp(view, 1, 40, 50).getPixel(54, 50)));
        view.restore();

        // Moving from the border to the left carries the blue along.
        Bitmap moved = warp(view, 2, 50, 50, 45, 50, 40, 50);
        assertTrue(blue(moved.getPixel(42, 50)));
        // Pixels out of the finger's reach stay where they were.
        assertTrue(red(moved.getPixel(42, 10)));

        // The eraser over the moved area brings the border back.
        Bitmap erased = warp(view, 3, 42, 50);
        assertTrue(red(erased.getPixel(45, 50)));
        assertTrue(blue(erased.getPixel(55, 50)));
    }

    @Test
    public void theFingerDragsTheNearerLineWithinThePictureAndPointsComeTopFirst() {
        MarkImageView view = new MarkImageView(RuntimeEnvironment.getApplication(), null);
        view.layout(0, 0, 100, 100);
        view.setWarpBitmap(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));

        // The finger near the top line drags it past the bottom line and off the picture.
        touch(view, MotionEvent.ACTION_DOWN, 50, 30);
        touch(view, MotionEvent.ACTION_MOVE, 50, 150);
        assertEquals(Arrays.asList(2 / 3f, 1f), view.getPercentPoints());
    }

    @Test
    public void squeezeMakesTheBandThinnerWhileTheRestKeepsItsRows() {
        StretchView view = new StretchView(RuntimeEnvironment.getApplication(), null);
        Bitmap picture = stripes();
        view.setBitmap(picture);
        view.setStretchFactor(Arrays.asList(0.25f, 0.75f), true, 1.5f);

        // 100 red rows, the 200 green rows down to 133, 100 blue rows
        Bitmap squeezed = view.getStretchBitmap();
        assertEquals(333, squeezed.getHeight());
        for (int y = 0; y < 100; y++) {
            assertEquals(picture.getPixel(60, y), squeezed.getPixel(60, y));
            assertEquals(picture.getPixel(60, 300 + y), squeezed.getPixel(60, 233 + y));
        }
        assertEquals('g', colour(squeezed.getPixel(60, 230)));
    }
}
