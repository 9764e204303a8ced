/*
 * Marks a horizontal band on a three-stripe picture, previews it stretched and saves it into the
 * editor. The stretch and squeeze tools set the mark view's mode to 0 and 1. The first tap on next
 * swaps the mark view for the stretch preview, back swaps them again without losing the mode, and
 * a later tap saves. stripes and colour are public static helpers, and dragLine turns fractions of
 * the picture's height into touch points on the view.
 */
package com.zentenia.app_photoeditor.activities;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import com.ixvoro.photo.app.cutpastephoto.R;
import com.zentenia.testing.AppTesting;
import com.zentenia.views.MarkImageView;
import com.zentenia.views.StretchView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import static com.zentenia.app_photoeditor.activities.WarpTest.touch;
import static org.junit.Assert.assertEquals;

/** Mark: mark a band, stretch it with the scale bar, save into the editor. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MarkImageTest {

    /** Rows 0-99 red, 100-299 green, 300-399 blue. */
    public static Bitmap stripes() {
        // Each clipRect intersects with the clip before it, so the three fills cover shrinking
        // regions: blue everywhere, then green on rows 0-299, then red on rows 0-99.
        Bitmap bitmap = Bitmap.createBitmap(120, 400, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.BLUE);
        canvas.clipRect(0, 0, 120, 300);
        canvas.drawColor(Color.GREEN);
        canvas.clipRect(0, 0, 120, 100);
        canvas.drawColor(Color.RED);
        return bitmap;
    }

    /** The strongest channel of a pixel: 'r', 'g' or 'b'. */
    public static char colour(int pixel) {
        int r = pixel >> 16 & 0xFF, g = pixel >> 8 & 0xFF, b = pixel & 0xFF;
        // Ties go to the later letter: equal red and green give 'g', and a grey with all three
        // equal gives 'b'.
        return r > g && r > b ? 'r' : g > b ? 'g' : 'b';
    }

    private static void dragLine(MarkImageView view, Bitmap picture, float from, float to) {
        // Assumes the picture is fitted inside the view and centred vertically: scale is the
        // smaller of the two view-to-picture ratios, and top is the empty margin above the
        // picture.
        float scale = Math.min(view.getWidth() / (float) picture.getWidth(), view.getHeight() / (float) picture.getHeight());
        float top = (view.getHeight() - picture.getHeight() * scale) / 2;
        float x = view.getWidth() / 2f;
        // from and to are fractions of the picture's height, so 0.25 on the 400-row stripes is row
        // 100, placed at top + 100 × scale on the view.
        touch(view, MotionEvent.ACTION_DOWN, x, top + from * picture.getHeight() * scale);
        touch(view, MotionEvent.ACTION_MOVE, x, top + to * picture.getHeight() * scale);
        touch(view, MotionEvent.ACTION_UP, x, top + to * picture.getHeight() * scale);
    }

    @Test
    public void theMarkedBandIsStretchedByTheScaleBarAndNextSavesItIntoTheEditor() throws Exception {
        AllInOneActivity activity = AppTesting.startHome();
        File photo = AppTesting.save(stripes(), "stripes.png");
        MarkImageFragment mark = MarkImageFragment.newInstance(new Uri[]{Uri.fromFile(photo)}, false);
        activity.getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, mark, "mark").commitNow();
        AppTesting.idle(0);
        View screen = mark.getView();
        MarkImageView markImageView = screen.findViewById(R.id.markImageView);
        StretchView stretchView = screen.findViewById(R.id.stretchView);
        SeekBar scaleFactor = screen.findViewById(R.id.scaleFactor);
        View next = screen.findViewById(R.id.activity_document_touch_next);

        screen.findViewById(R.id.toolStretch).performClick();
        // Mode 0 is what the stretch tool selects and 1 the squeeze tool; the tools end in stretch
        // mode before the lines are dragged.
        assertEquals(0, markImageView.getMode());
        screen.findViewById(R.id.toolSqueeze).performClick();
        assertEquals(1, markImageView.getMode());
        screen.findViewById(R.id.toolStretch).performClick();
        // The lines start at a third and two thirds; they are dragged onto the green stripe.
        dragLine(markImageView, mark.mBitmap, 1 / 3f, 0.25f);
        dragLine(markImageView, mark.mBitmap, 2 / 3f, 0.75f);

        next.performClick();
        assertEquals(View.VISIBLE, stretchView.getVisibility());
        assertEquals(View.INVISIBLE, markImageView.getVisibility());
        // Back from the preview returns to marking, still in the stretch mode.
        activity.onBackPressed();
        assertEquals(View.INVISIBLE, stretchView.getVisibility());
        assertEquals(View.VISIBLE, markImageView.getVisibility());
        assertEquals(0, markImageView.getMode());

        next.performClick();
        scaleFactor.setProgress(100);
        // The band, a half of the picture between its quarters, grows by half: the green
        // stripe now reaches four quarters down.
        float quarter = mark.mBitmap.getHeight() / 4f;
        int x = mark.mBitmap.getWidth() / 2;
        Bitmap preview = stretchView.getStretchBitmap();
        // The 200-row band becomes 300 rows, so the preview has 400 + 100 = 500 rows, five
        // quarters, within one pixel.
        assertEquals(5 * quarter, preview.getHeight(), 1);
        // Rows 98, 398 and 402 lie just above the band, just inside its new end, and just below it
        // where the blue stripe now starts.
        assertEquals('r', colour(preview.getPixel(x, Math.round(quarter - 2))));
        assertEquals('g', colour(preview.getPixel(x, Math.round(4 * quarter - 2))));
        assertEquals('b', colour(preview.getPixel(x, Math.round(4 * quarter + 2))));

        next.performClick();
        AppTesting.waitFor(() -> AppTesting.top(activity) instanceof ChooseProcessingFragment);
        Bitmap saved = AppTesting.load(((ChooseProcessingFragment) AppTesting.top(activity)).originalFileNames.get(0));
        // The saved file has the preview's size and stripes, so the stretched result is what gets
        // saved, not the source picture.
        assertEquals(preview.getWidth(), saved.getWidth());
        assertEquals(preview.getHeight(), saved.getHeight());
        assertEquals('g', colour(saved.getPixel(x, Math.round(4 * quarter - 2))));
        assertEquals('b', colour(saved.getPixel(x, Math.round(4 * quarter + 2))));
    }
}
