package com.zentenia.testing;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.ixvoro.photo.app.cutpastephoto.R;
import com.zentenia.app_photoeditor.activities.AllInOneActivity;
import com.zentenia.app_photoeditor.activities.ChooseProcessingFragment;
import com.zentenia.panels.ButtonPanel;
import com.zentenia.panels.IPanel;
import com.zentenia.panels.LauncherItemView;
import com.zentenia.util.Consent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as a launcher does and waits for its work, for the job tests.
 */
public class AppTesting {

    /** The app after the splash, on the home screen, with the consent already given. */
    public static AllInOneActivity startHome() throws Exception {
        return launchHome().get();
    }

    /** The same, with the controller that stops and restarts it as leaving the app does. */
    public static ActivityController<AllInOneActivity> launchHome() throws Exception {
        // FileProvider keeps the roots it found in a static map, and every test has new folders.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        Consent.setConsentType(RuntimeEnvironment.getApplication(), Consent.CONSENT_TYPE_ACCEPTED);
        ActivityController<AllInOneActivity> controller = Robolectric.buildActivity(AllInOneActivity.class).setup();
        idle(2000);
        return controller;
    }

    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The back key pressed and released, as the system sends it. */
    public static void back(AllInOneActivity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle(0);
    }

    public static Fragment top(AllInOneActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** Runs the main looper until the condition holds: background work posts its results there. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** A picture with its left half red and its right half blue, or a plain colour. */
    public static File photo(String name, int width, int height) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.RED);
        canvas.clipRect(width / 2, 0, width, height);
        canvas.drawColor(Color.BLUE);
        return save(bitmap, name);
    }

    public static File save(Bitmap bitmap, String name) throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        File file = new File(app.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(name.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, out);
        }
        return file;
    }

    public static Bitmap load(String path) {
        return BitmapFactory.decodeFile(path);
    }

    /** A finger put down at the first (x, y), moved through the next ones and lifted at the last. */
    public static void drag(View view, float... xy) {
        long now = SystemClock.uptimeMillis();
        for (int i = 0; i < xy.length; i += 2) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, xy[i], xy[i + 1], 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, xy[xy.length - 2], xy[xy.length - 1], 0));
    }

    /** Opens the editor on the photos as the home screen does and waits for its first preview. */
    public static ChooseProcessingFragment openEditor(AllInOneActivity activity, File... photos) throws Exception {
        Uri[] uris = new Uri[photos.length];
        for (int i = 0; i < photos.length; i++) uris[i] = Uri.fromFile(photos[i]);
        activity.onReplace("choose_processing", null, uris, false, true);
        idle(0);
        ChooseProcessingFragment editor = (ChooseProcessingFragment) top(activity);
        View revert = editor.getView().findViewById(R.id.imgRevert);
        waitFor(() -> revert.isEnabled());
        return editor;
    }

    /** Taps the panel's item of that name. */
    public static void tap(IPanel panel, String name) {
        for (LauncherItemView item : ((ButtonPanel) panel).getItems()) {
            if (item.getName().equals(name)) {
                item.performClick();
                return;
            }
        }
        throw new AssertionError("no item " + name);
    }
}
