/*
 * Launches AllInOneActivity under Robolectric with native graphics and runs two seconds of the
 * main looper's posted work, so the splash's one-second hand-over to the home screen has time to
 * run. It then lays the window's decor view out at 1080 × 1920, draws it into a bitmap and saves
 * that as a PNG. It prints the tag of the fragment held in R.id.fragment_container next to the
 * file's path.
 */
package com.zentenia.example;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.ixvoro.photo.app.cutpastephoto.R;
import com.zentenia.app_photoeditor.activities.AllInOneActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app the way a launcher does, in Robolectric as its host: AllInOneActivity shows the
 * splash, which hands over to the home screen. The window is written to target/start.png.
 * Run with: mvn -Pstart test
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // setup() takes the activity through create, start and resume, so the splash fragment is
        // attached before the looper is advanced.
        AllInOneActivity activity = Robolectric.buildActivity(AllInOneActivity.class).setup().get();
        // Runs the main looper's delayed messages up to two seconds ahead, which covers
        // SplashFragment's 1000 ms showHome and several of its 100 ms consent checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        // Read after idling, so it is the fragment the hand-over left in the container, or null if
        // there is none.
        Fragment top = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        View window = activity.getWindow().getDecorView();
        // Exact specs force a 1080 × 1920 layout, so the drawing matches the bitmap's size
        // whatever size the host gives the window.
        window.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, 1080, 1920);
        Bitmap shot = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(shot));
        // The relative path resolves against the process's working directory.
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Showing screen: " + (top == null ? "none" : top.getTag()) + " (" + png.getAbsolutePath() + ")");
    }
}
