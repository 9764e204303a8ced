/*
 * Robolectric tests, with native graphics, that drive the editor's background feature as a user
 * would and check both what FaceInHoleView shows and the files it writes. openEditor must run
 * first: it fills the activity, editor and manager fields that every other helper reads. tap and
 * tapPicture choose panel items and grid tiles, pick waits for the OK / Cancel bars, and touch
 * builds multi-finger gestures from raw MotionEvents. draw renders the view into a bitmap.
 * assertSameColours then samples that bitmap and a composed file at the same fractions of the
 * background, so a preview and a full-size save are checked against one drawing.
 */
package com.zentenia.app_photoeditor.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.SeekBar;

import com.ixvoro.photo.app.cutpastephoto.R;
import com.zentenia.app_photoeditor.BuyActivity;
import com.zentenia.panels.ButtonPanel;
import com.zentenia.panels.IPanel;
import com.zentenia.panels.PanelManager;
import com.zentenia.panels.okcancel.OKCancelBarsPanel;
import com.zentenia.service.base.ServicesManager;
import com.zentenia.testing.AppTesting;
import com.zentenia.views.FaceInHoleView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Backgrounds: the grid, the face-in-hole view, OK / Cancel, the opacity bar, the user's own background, locked items. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BackgroundsTest {

    /**
     * These three stay null until openEditor sets them.
     */
    private AllInOneActivity activity;
    private ChooseProcessingFragment editor;
    private PanelManager manager;

    /** Opens the editor on the photo as the app does and waits for its first processing passes. */
    private void openEditor(File photo) throws Exception {
        activity = AppTesting.startHome();
        editor = AppTesting.openEditor(activity, photo);
        // The category panel manager; tap and pick always act on its current panel.
        manager = (PanelManager) editor.getView().findViewById(R.id.categoryPanel);
    }

    private void tap(String name) {
        AppTesting.tap(manager.getCurrPanel(), name);
    }

    private void tapPicture(String picture) {
        FrameLayout container = editor.getView().findViewById(R.id.launcher_screen_container);
        // Depends on layout order: the grid is the first child of the container's first child.
        GridView grid = (GridView) ((ViewGroup) container.getChildAt(0)).getChildAt(0);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Items are strings, matched by suffix, so a file name alone picks a tile; the first
            // match wins.
            if (((String) grid.getAdapter().getItem(i)).endsWith(picture)) {
                grid.performItemClick(null, i, i);
                return;
            }
        }
        // Fails at once instead of letting a misspelt name do nothing.
        throw new AssertionError("no picture " + picture);
    }

    /** Taps the grid's picture and waits for the face-in-hole view and its bars. */
    private OKCancelBarsPanel pick(String picture) throws Exception {
        tapPicture(picture);
        // Polls until the bars panel is current, so the cast below cannot fail.
        AppTesting.waitFor(() -> manager.getCurrPanel().getPanelName().equals("OKCancelBackground"));
        return (OKCancelBarsPanel) manager.getCurrPanel();
    }

    private static void press(IPanel panel, int text) {
        ArrayList<View> found = new ArrayList<View>();
        ((View) panel).findViewsWithText(found, ((View) panel).getResources().getString(text), View.FIND_VIEWS_WITH_TEXT);
        // Clicks the first match; with no match get(0) throws.
        found.get(0).performClick();
    }

    private void okAndWait() throws Exception {
        press(manager.getCurrPanel(), android.R.string.ok);
        // The face-in-hole view hiding is the sign that OK has finished its work.
        AppTesting.waitFor(() -> editor.faceInHole.getVisibility() == View.INVISIBLE);
    }

    /** Where the view shows the background: left, top, width, height. */
    private static double[] place(FaceInHoleView.Img background) {
        // Values are in view pixels, the coordinates draw() produces.
        return new double[]{background.getMinX(), background.getMinY(), background.getScaledWidth(), background.getScaledHeight()};
    }

    private static Bitmap draw(View view) {
        // The view must already be laid out; a zero width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Fingers down at the first positions, moved to the second ones, then lifted. */
    private static void touch(View view, float[] from, float[] to) {
        // from and to hold x, y pairs, one per finger, and must have the same length.
        int count = from.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
        }
        // All events share one timestamp; no time passes during the gesture.
        long now = SystemClock.uptimeMillis();
        for (int i = 0; i < count; i++) {
            // Later fingers carry their index in the action; the second finger gives
            // ACTION_POINTER_DOWN | (1 << 8).
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_POINTER_DOWN | (i << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
            view.dispatchTouchEvent(event(now, action, i + 1, properties, from));
        }
        // One MOVE takes every finger to its end position at once.
        view.dispatchTouchEvent(event(now, MotionEvent.ACTION_MOVE, count, properties, to));
        // Fingers lift in reverse, so the finger lifting is always the highest index among the i +
        // 1 listed.
        for (int i = count - 1; i >= 0; i--) {
            int action = i == 0 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_POINTER_UP | (i << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
            view.dispatchTouchEvent(event(now, action, i + 1, properties, to));
        }
    }

    private static MotionEvent event(long time, int action, int count, MotionEvent.PointerProperties[] properties, float[] xy) {
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // Meta state, buttons, device, edge flags, source and flags are 0; x and y precision are
        // 1.
        return MotionEvent.obtain(time, time, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** The colour the view shows at (x, y) and the result shows at the same place of the background agree. */
    private static void assertSameColours(Bitmap shown, double[] background, Bitmap result) {
        int compared = 0;
        // Fractions 0.02, 0.06 … 0.98 give 25 steps each way, 625 sample points.
        for (double fy = 0.02; fy < 1; fy += 0.04) {
            for (double fx = 0.02; fx < 1; fx += 0.04) {
                // View position of a fraction: a background at left 100 and width 400 puts fx 0.5
                // at x 300.
                int x = (int) (background[0] + fx * background[2]);
                int y = (int) (background[1] + fy * background[3]);
                int colour = shown.getPixel(x, y);
                // Points near an edge of a shape are skipped
                if (colour != shown.getPixel(x - 3, y - 3) || colour != shown.getPixel(x + 3, y + 3)
                        || colour != shown.getPixel(x + 3, y - 3) || colour != shown.getPixel(x - 3, y + 3)) {
                    continue;
                }
                // The same fractions of the result's size, so results of any resolution are
                // compared.
                int composed = result.getPixel((int) (fx * result.getWidth()), (int) (fy * result.getHeight()));
                // Alpha may differ by under 30 and the summed red, green and blue by under 60;
                // colour is ignored where the view shows full transparency.
                assertTrue("at " + fx + ", " + fy, Math.abs(Color.alpha(colour) - Color.alpha(composed)) < 30
                        && (Color.alpha(colour) == 0 || Math.abs(Color.red(colour) - Color.red(composed)) + Math.abs(Color.green(colour) - Color.green(composed))
                        + Math.abs(Color.blue(colour) - Color.blue(composed)) < 60));
                compared++;
            }
        }
        // More than 300 of the 625 points must be compared, so skipping cannot empty the check.
        assertTrue(compared > 300);
    }

    @Test
    public void aPicturePlacesThePhotoInItsHoleAndOkComposesWhatTheViewShowsAndSaveWritesItFullSize() throws Exception {
        openEditor(AppTesting.photo("person.png", 100, 100));
        tap("item_background");
        // Tapping the background item shows the picture grid.
        assertEquals(View.VISIBLE, editor.getView().findViewById(R.id.launcher_screen_container).getVisibility());
        OKCancelBarsPanel bars = pick("hole.png");
        FaceInHoleView view = editor.faceInHole;
        assertEquals(View.VISIBLE, view.getVisibility());
        // Picking a picture hides the grid again.
        assertEquals(View.GONE, editor.getView().findViewById(R.id.launcher_screen_container).getVisibility());

        // The photo fits the hole (its middle half across): as wide as the hole, centred in it
        FaceInHoleView.Img background = view.getFaceInHole();
        FaceInHoleView.Img photo = view.getPhoto();
        // The hole spans the background's middle half: the photo's left edge at one quarter, its
        // right edge at three quarters, within 1 pixel.
        assertEquals(background.getMinX() + background.getScaledWidth() / 4, photo.getMinX(), 1);
        assertEquals(background.getMinX() + background.getScaledWidth() * 3 / 4, photo.getMaxX(), 1);
        assertEquals(background.getMinY() + background.getScaledHeight() / 2, photo.getCenterY(), 1);

        // The opacity bar at 0 shows the photo at 0.4
        SeekBar opacity = (SeekBar) ((ViewGroup) bars.getChildAt(1)).getChildAt(0);
        // 10 pixels left of centre lies on the photo's red half.
        int x = (int) photo.getCenterX() - 10;
        int y = (int) photo.getCenterY();
        assertEquals(Color.RED, draw(view).getPixel(x, y));
        opacity.setProgress(0);
        // 0.4 of 255 is 102, allowed within 2.
        assertEquals(102, Color.alpha(draw(view).getPixel(x, y)), 2);
        opacity.setProgress(60);

        // One finger moves the photo, two fingers scale it by 1.5 and turn it a quarter clockwise
        touch(view, new float[]{x, y}, new float[]{x + 20, y - 30});
        // Read after the drag, because the one-finger move shifted the photo.
        float cx = (float) photo.getCenterX();
        float cy = (float) photo.getCenterY();
        // The fingers go from 80 apart side by side to 120 apart one above the other: 120 / 80 =
        // 1.5, and horizontal to vertical is a quarter turn.
        touch(view, new float[]{cx - 40, cy, cx + 40, cy}, new float[]{cx, cy - 60, cx, cy + 60});
        assertEquals(90, photo.getAngle(), 0.5);
        Bitmap shown = draw(view);
        double[] place = place(background);
        // After a quarter turn clockwise the red left half lies above the centre and the blue
        // right half below.
        assertEquals(Color.RED, shown.getPixel((int) cx, (int) cy - 20));
        assertEquals(Color.BLUE, shown.getPixel((int) cx, (int) cy + 20));

        okAndWait();
        Bitmap preview = AppTesting.load(editor.getTempProcessedFileName2());
        assertEquals(600, preview.getWidth());
        // The preview is 600 by 800, a 3:4 result instead of the square photo.
        assertEquals(800, preview.getHeight());
        assertSameColours(shown, place, preview);
        // A corner pixel far from the photo, so it holds the picture's own colour.
        assertEquals(0xFF00A000, editor.mBitmap.getPixel(2, 2));
        // The editor now shows the composed 3:4 picture.
        assertEquals(3 / 4f, editor.mBitmap.getWidth() / (float) editor.mBitmap.getHeight(), 0.01);

        // The saved file goes to the gallery's scanner once it is written
        editor.getView().findViewById(R.id.btnSavePhoto).performClick();
        // The shadow scanner records each scanned path; polling waits for the save to finish.
        AppTesting.waitFor(() -> !ShadowMediaScannerConnection.getSavedPaths().isEmpty());
        Bitmap full = AppTesting.load(ShadowMediaScannerConnection.getSavedPaths().iterator().next());
        assertEquals(900, full.getWidth());
        // The full-size save is 900 by 1200, 1.5 times the preview at the same 3:4 shape.
        assertEquals(1200, full.getHeight());
        assertSameColours(shown, place, full);
    }

    @Test
    public void okComposesThePhotoAsFaintAsTheOpacityBarAtItsLowestShowsIt() throws Exception {
        openEditor(AppTesting.photo("faint.png", 100, 100));
        tap("item_background");
        OKCancelBarsPanel bars = pick("hole.png");
        ((SeekBar) ((ViewGroup) bars.getChildAt(1)).getChildAt(0)).setProgress(0);
        Bitmap shown = draw(editor.faceInHole);
        double[] place = place(editor.faceInHole.getFaceInHole());
        okAndWait();
        // Colours are compared with the bar at 0, so the composed photo must be as faint as the
        // view drew it.
        assertSameColours(shown, place, AppTesting.load(editor.getTempProcessedFileName2()));
    }

    @Test
    public void cancelAppliesNothingShowOriginalHoldsThePhotoAndRevertDropsTheBackground() throws Exception {
        openEditor(AppTesting.photo("cancel.png", 100, 100));
        tap("item_background");
        press(pick("hole.png"), android.R.string.cancel);
        assertEquals(View.INVISIBLE, editor.faceInHole.getVisibility());
        assertEquals("Background", manager.getCurrPanel().getPanelName());
        // An empty service queue shows Cancel queued no processing.
        assertTrue(ServicesManager.getServicesQueue().isEmpty());
        // The processed file is still the 100-pixel-wide photo.
        assertEquals(100, AppTesting.load(editor.getTempProcessedFileName2()).getWidth());

        pick("hole.png");
        okAndWait();
        // After OK the same file becomes the 600-wide composition.
        assertEquals(600, AppTesting.load(editor.getTempProcessedFileName2()).getWidth());
        // Holding "show original" shows the photo as it came, releasing shows the result
        View showOriginal = editor.getView().findViewById(R.id.imgShowOriginal);
        // While held down, the editor shows the square photo as it came.
        showOriginal.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertEquals(editor.mBitmap.getWidth(), editor.mBitmap.getHeight());
        showOriginal.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
        assertEquals(3 / 4f, editor.mBitmap.getWidth() / (float) editor.mBitmap.getHeight(), 0.01);
        final View revert = editor.getView().findViewById(R.id.imgRevert);
        revert.performClick();
        // Revert completes later; the button being enabled again marks the end.
        AppTesting.waitFor(() -> editor.mBitmap.getWidth() == editor.mBitmap.getHeight() && revert.isEnabled());
        // Red at the left and blue at the right: the photo is back unchanged.
        assertEquals(Color.RED, editor.mBitmap.getPixel(10, editor.mBitmap.getHeight() / 2));
        assertEquals(Color.BLUE, editor.mBitmap.getPixel(editor.mBitmap.getWidth() - 10, editor.mBitmap.getHeight() / 2));
    }

    @Test
    public void theYourBackgroundTileOpensThePickerAndThePickedPhotoBecomesTheBackground() throws Exception {
        openEditor(AppTesting.photo("me.png", 100, 100));
        tap("item_background");
        // This tile opens the gallery picker instead of the bars.
        tapPicture("your_background.png");
        ShadowActivity shadow = shadowOf(activity);
        // The picker's start is polled for, as the request is not there at once.
        AppTesting.waitFor(() -> shadow.peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult picker = shadow.getNextStartedActivityForResult();
        assertEquals(AllInOneActivity.SELECT_YOUR_PHOTO, picker.requestCode);
        assertEquals(Intent.ACTION_PICK, picker.intent.getAction());

        Bitmap own = Bitmap.createBitmap(1000, 500, Bitmap.Config.ARGB_8888);
        own.eraseColor(Color.YELLOW);
        // The picker's answer is fed straight to the activity: a 1000 by 500 yellow picture saved
        // as a JPEG file.
        shadow.receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(AppTesting.save(own, "own.jpg"))));
        AppTesting.waitFor(() -> manager.getCurrPanel().getPanelName().equals("OKCancelBackground"));
        FaceInHoleView view = editor.faceInHole;
        // A source width of 1000 shows the picked picture itself became the background.
        assertEquals(1000, view.getFaceInHole().getSrcWidth(), 0);
        Bitmap shown = draw(view);
        double[] place = place(view.getFaceInHole());

        okAndWait();
        Bitmap preview = AppTesting.load(editor.getTempProcessedFileName2());
        assertEquals(800, preview.getWidth());
        // 800 by 400 keeps the 2:1 shape of the 1000 by 500 picture.
        assertEquals(400, preview.getHeight());
        assertSameColours(shown, place, preview);
    }

    @Test
    public void okOnALockedPictureAsksToBuyItAndUnpaidItStaysLocked() throws Exception {
        openEditor(AppTesting.photo("locked.png", 100, 100));
        tap("item_background");
        // Switches to the premium tab, where stars.png is offered locked.
        tap("premium");
        OKCancelBarsPanel bars = pick("stars.png");
        // Two rounds check that an unpaid purchase leaves OK working as before.
        for (int attempt = 0; attempt < 2; attempt++) {
            press(bars, android.R.string.ok);
            Intent buy = shadowOf(activity).getNextStartedActivity();
            assertEquals(BuyActivity.class.getName(), buy.getComponent().getClassName());
            assertEquals(Arrays.asList("pack_backgrounds"), buy.getStringArrayListExtra("productIds"));

            // The store is started from the very intent the editor sent, and its second child is
            // clicked as in BuyActivityTest.
            BuyActivity store = Robolectric.buildActivity(BuyActivity.class, buy).setup().get();
            ((ViewGroup) ((ViewGroup) store.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1).performClick();
            // The store's result code returns to the editor as the answer to that intent.
            shadowOf(activity).receiveResult(buy, shadowOf(store).getResultCode(), null);
            AppTesting.idle(0);
            assertEquals(Activity.RESULT_CANCELED, shadowOf(store).getResultCode());
            // Item 1 of the Background panel is still locked.
            assertTrue(((ButtonPanel) manager.getPanel("Background")).getItems().get(1).locked);
            assertTrue(ServicesManager.getServicesQueue().isEmpty());
            // The bars stay up, so the next round can press OK again.
            assertEquals("OKCancelBackground", manager.getCurrPanel().getPanelName());
        }
    }
}
