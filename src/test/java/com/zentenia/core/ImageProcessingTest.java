/*
 * Runs ImageProcessing end to end on small generated pictures and checks both the callback
 * sequence and the written pixels. processing builds an engine from a JSON preset and a size
 * limit, with a callback that appends to the shared events list. run clears that list, starts an
 * asynchronous run on one file, and waits until two events have arrived: the start and one
 * outcome. filter chains these for one preset of filters with a 1000 × 1000 limit and loads the
 * PNG it writes. The static helpers defineHole and combinePhotos are called directly.
 */
package com.zentenia.core;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.zentenia.core.filters.BackgroundStickerFilter;
import com.zentenia.core.filters.BlendFilter;
import com.zentenia.core.filters.BlurFilter;
import com.zentenia.core.filters.FlipRotateFilter;
import com.zentenia.core.filters.GrayFilter;
import com.zentenia.service.CombinePhotosService;
import com.zentenia.testing.AppTesting;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The engine's rules: reading, writing, reporting, each filter, and the picture helpers. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageProcessingTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the callback; run and the cancel test clear it before each run, so only that run's
     * events count.
     */
    private final List<String> events = new ArrayList<>();

    private ImageProcessing processing(String json, int width, int height) {
        return new ImageProcessing(app, json, width, height, new ProcessingCallback() {
            public void onStart() { events.add("start"); }
            public void onSuccess(String path) { events.add("success " + path); }
            // onFail records no detail, so the tests compare only the order of start and the
            // outcome.
            public void onFail(Throwable error) { events.add("fail"); }
            public void onCancelled() { events.add("cancelled"); }
            public void onBitmapCreated(Bitmap bitmap) { }
            public void onBitmapCreatedOpenCV() { }
        });
    }

    private List<String> run(ImageProcessing processing, File source, String out) throws Exception {
        events.clear();
        processing.processPictureAsync(Collections.singletonList(source.getPath()), out);
        // Two events mean the start plus exactly one of success, fail or cancelled; a copy is
        // returned because the next run clears the shared list.
        AppTesting.waitFor(() -> events.size() == 2);
        return new ArrayList<>(events);
    }

    /** Runs the filters as one preset over the source and loads the PNG result. */
    private Bitmap filter(File source, Filter... filters) throws Exception {
        String out = new File(app.getCacheDir(), "out.png").getPath();
        // The 1000 × 1000 limit is larger than any picture given here, so each filter's effect is
        // measured at the source size.
        assertEquals(Arrays.asList("start", "success " + out), run(processing(json(filters), 1000, 1000), source, out));
        return AppTesting.load(out);
    }

    private static String json(Filter... filters) {
        Preset preset = new Preset();
        preset.setFilters(filters);
        // With no filters the preset is empty, which the first test uses to see scaling and output
        // format alone.
        return new Presets(null, new Preset[]{preset}, null).convertToJSON();
    }

    /** The left half in one colour, the right half in another. */
    private static File picture(String name, int width, int height, int left, int right) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(left);
        // Columns from width / 2 on take the right colour, so a 20-wide picture splits into
        // columns 0-9 and 10-19.
        for (int x = width / 2; x < width; x++) {
            for (int y = 0; y < height; y++) {
                bitmap.setPixel(x, y, right);
            }
        }
        return AppTesting.save(bitmap, name);
    }

    @Test
    public void thePictureIsScaledDownToFitKeepsItsAlphaInPngAndIsWrittenAsJpegOtherwise() throws Exception {
        File source = picture("half.png", 200, 100, Color.RED, Color.TRANSPARENT);
        String png = new File(app.getCacheDir(), "out.png").getPath();
        assertEquals(Arrays.asList("start", "success " + png), run(processing(json(), 50, 50), source, png));
        Bitmap result = AppTesting.load(png);
        assertEquals(50, result.getWidth());
        // 200 × 100 fitted into 50 × 50 scales by a quarter to 50 × 25, keeping the aspect ratio;
        // the transparent right half stays transparent in the PNG.
        assertEquals(25, result.getHeight());
        assertEquals(0xFFFF0000, result.getPixel(10, 10));
        assertEquals(0, result.getPixel(40, 10) >>> 24);

        String jpg = new File(app.getCacheDir(), "out.jpg").getPath();
        run(processing(json(), 400, 400), source, jpg);
        byte[] bytes = Files.readAllBytes(new File(jpg).toPath());
        // A 400 × 400 limit leaves the 200-wide picture unscaled, and the .jpg output starts with
        // JPEG's start-of-image marker 0xFFD8.
        assertEquals(0xFFD8, (bytes[0] & 0xFF) << 8 | bytes[1] & 0xFF);
        assertEquals(200, AppTesting.load(jpg).getWidth());
    }

    @Test
    public void anUnreadableSourceAnUnknownFilterAndAMissingBlendAssetEndInOnFail() throws Exception {
        File text = new File(app.getCacheDir(), "notes.jpg");
        Files.write(text.toPath(), "not a picture".getBytes());
        String out = new File(app.getCacheDir(), "out.png").getPath();
        assertEquals(Arrays.asList("start", "fail"), run(processing(json(), 50, 50), text, out));

        File photo = AppTesting.photo("photo.png", 20, 10);
        // Presets sit under processing_presets, each with a name and filters of type and params;
        // the run fails on the type sepia.
        String unknown = "{\"processing_presets\":[{\"name\":\"\",\"filters\":[{\"type\":\"sepia\",\"params\":[]}]}]}";
        assertEquals(Arrays.asList("start", "fail"), run(processing(unknown, 50, 50), photo, out));

        BlendFilter blend = new BlendFilter();
        // The blend source names a file that is never written, so loading it fails the run.
        blend.setBlendSrc("watermark.png");
        assertEquals(Arrays.asList("start", "fail"), run(processing(json(blend), 50, 50), photo, out));
    }

    @Test
    public void cancelEndsACancellableRunInOnCancelledAndIsIgnoredOtherwise() throws Exception {
        File photo = AppTesting.photo("photo.png", 20, 10);
        String out = new File(app.getCacheDir(), "out.png").getPath();
        ImageProcessing cancellable = processing(json(new BlurFilter()), 50, 50);
        cancellable.setCancellable(true);
        events.clear();
        // cancel is called right after the run starts and before waiting, which is why run is not
        // used here.
        cancellable.processPictureAsync(Collections.singletonList(photo.getPath()), out);
        cancellable.cancel();
        AppTesting.waitFor(() -> events.size() == 2);
        assertEquals(Arrays.asList("start", "cancelled"), events);

        ImageProcessing plain = processing(json(new BlurFilter()), 50, 50);
        events.clear();
        plain.processPictureAsync(Collections.singletonList(photo.getPath()), out);
        // Without setCancellable(true), the same early cancel is ignored and the run succeeds.
        plain.cancel();
        AppTesting.waitFor(() -> events.size() == 2);
        assertEquals(Arrays.asList("start", "success " + out), events);
    }

    @Test
    public void grayKeepsAlphaOnlyInThreeChannels() throws Exception {
        File source = picture("gray.png", 20, 10, Color.RED, 0x800000FF);
        GrayFilter gray = new GrayFilter();
        gray.setUse3channels(true);
        Bitmap three = filter(source, gray);
        // Red becomes grey 76 (0x4C), which is 0.299 × 255 rounded down; the same weighting gives
        // blue 0.114 × 255, about 29.
        assertEquals(0xFF4C4C4C, three.getPixel(2, 5));
        // Half-opaque blue keeps its alpha; its grey of 29 is stored premultiplied, within 1.
        int half = three.getPixel(15, 5);
        assertEquals(0x80, half >>> 24);
        assertTrue((half >> 16 & 0xFF) == (half & 0xFF) && Math.abs((half & 0xFF) - 29) <= 1);
        // The one-channel grey drops alpha: the half-transparent blue becomes opaque grey 29,
        // 0x1D.
        Bitmap one = filter(source, new GrayFilter());
        assertEquals(0xFF1D1D1D, one.getPixel(15, 5));
    }

    @Test
    public void blurSpreadsColoursAsFarAsItsRadiusAndKeepsAlpha() throws Exception {
        BlurFilter blur = new BlurFilter();
        blur.setBlurSize(9);
        Bitmap spread = filter(AppTesting.photo("edge.png", 100, 20), blur);
        // With blur size 9, columns 40 and 60, ten pixels from the red-blue border at 50, stay
        // pure, while column 49 picks up more than 60 of both red and blue.
        assertEquals(0xFFFF0000, spread.getPixel(40, 10));
        assertEquals(0xFF0000FF, spread.getPixel(60, 10));
        int mixed = spread.getPixel(49, 10);
        assertTrue((mixed >> 16 & 0xFF) > 60 && (mixed & 0xFF) > 60);

        // Transparent pixels lend no colour and stay transparent.
        Bitmap cut = filter(picture("cut.png", 100, 20, Color.RED, Color.TRANSPARENT), blur);
        assertEquals(0xFFFF0000, cut.getPixel(49, 10));
        assertEquals(0, cut.getPixel(50, 10) >>> 24);
    }

    @Test
    public void flipRotateMirrorsThenTurnsClockwise() throws Exception {
        File photo = AppTesting.photo("photo.png", 20, 10);
        FlipRotateFilter turn = new FlipRotateFilter();
        turn.setAngle(90);
        Bitmap turned = filter(photo, turn);
        // A 90-degree turn of the 20 × 10 photo gives 10 × 20; turned clockwise, the red left half
        // ends on top (rows 0-9) and the blue at the bottom.
        assertEquals(10, turned.getWidth());
        assertEquals(0xFFFF0000, turned.getPixel(5, 2));
        assertEquals(0xFF0000FF, turned.getPixel(5, 17));

        turn.setFlipHorizontal(true);
        // With the mirror added the top turns blue: mirroring first puts blue on the left, and the
        // clockwise turn moves it to the top. Turning first would have left red on top.
        assertEquals(0xFF0000FF, filter(photo, turn).getPixel(5, 2));
        FlipRotateFilter flip = new FlipRotateFilter();
        flip.setFlipHorizontal(true);
        // Mirroring alone puts blue in the left half.
        assertEquals(0xFF0000FF, filter(photo, flip).getPixel(2, 5));
    }

    @Test
    public void theBackgroundStickerPlacesThePictureOverOrUnderTheBackground() throws Exception {
        // A blue background of 100 × 50 with a hole at 40..60 × 15..35, fitted into 50 × 50: 50 × 25.
        Bitmap background = Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888);
        background.eraseColor(Color.BLUE);
        for (int x = 40; x < 60; x++) {
            for (int y = 15; y < 35; y++) {
                background.setPixel(x, y, Color.TRANSPARENT);
            }
        }
        // The background is written into assets/sd under the app's external files folder; the
        // first two runs name it only as hole.png and still get its 50 × 25 layout.
        File folder = new File(app.getExternalFilesDir(null), "assets/sd");
        folder.mkdirs();
        File file = new File(folder, "hole.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            background.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        File red = picture("red.png", 10, 10, Color.RED, Color.RED);
        String out = new File(app.getCacheDir(), "out.png").getPath();

        // 40 × 20 background pixels are 20 × 10 on the canvas, centred at (25, 12.5).
        BackgroundStickerFilter sticker = new BackgroundStickerFilter();
        sticker.setPath("hole.png");
        sticker.setX(0.5);
        sticker.setY(0.5);
        sticker.setScaleW(40);
        sticker.setScaleH(20);
        // With reverse blend the picture lies over the background: at (17, 12) it covers blue
        // outside the hole, while (12, 12) beside it and (25, 4) above it stay blue.
        sticker.setReverseBlend(true);
        run(processing(json(sticker), 50, 50), red, out);
        Bitmap over = AppTesting.load(out);
        // The output takes the background's 100 × 50 shape fitted into the 50 × 50 limit, not the
        // square picture's shape.
        assertEquals(25, over.getHeight());
        assertEquals(0xFFFF0000, over.getPixel(17, 12));
        assertEquals(0xFF0000FF, over.getPixel(12, 12));
        assertEquals(0xFF0000FF, over.getPixel(25, 4));

        // A 90-degree turn makes the 20 × 10 area 10 × 20, spanning x 20-30 and y 2.5-22.5, so
        // (25, 4) turns red and (17, 12) falls outside.
        sticker.setAngle(90);
        run(processing(json(sticker), 50, 50), red, out);
        Bitmap turned = AppTesting.load(out);
        assertEquals(0xFFFF0000, turned.getPixel(25, 4));
        assertEquals(0xFF0000FF, turned.getPixel(17, 12));

        sticker.setAngle(0);
        // Without reverse blend the picture lies under the background and shows only through the
        // hole, 20-30 × 7.5-17.5 on the canvas: red at (25, 12), blue at (17, 12).
        sticker.setReverseBlend(false);
        sticker.setPath(file.getPath());
        run(processing(json(sticker), 50, 50), red, out);
        Bitmap under = AppTesting.load(out);
        assertEquals(0xFFFF0000, under.getPixel(25, 12));
        assertEquals(0xFF0000FF, under.getPixel(17, 12));
    }

    @Test
    public void defineHoleGivesTheBoundsOfTheTransparentPixels() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GREEN);
        // A picture with no transparent pixel gives the whole frame, 0, 0, 1, 1.
        assertArrayEquals(new double[]{0, 0, 1, 1}, ImageProcessing.defineHole(AppTesting.save(bitmap, "full.png").getPath()), 0);
        for (int x = 20; x < 40; x++) {
            for (int y = 10; y < 30; y++) {
                bitmap.setPixel(x, y, Color.TRANSPARENT);
            }
        }
        String path = AppTesting.save(bitmap, "hole.png").getPath();
        // The hole spans columns 20-39 and rows 10-29 of 100 × 50, giving left 20/100, top 10/50,
        // right 40/100 and bottom 30/50 as fractions, with right and bottom exclusive.
        assertArrayEquals(new double[]{0.2, 0.2, 0.4, 0.6}, ImageProcessing.defineHole(path), 1e-9);
    }

    @Test
    public void combinePhotosCopiesTheBaseOrScreensTheStretchedSecondByItsTransparency() throws Exception {
        File base = picture("base.png", 40, 40, 0xFF640000, 0xFF640000);
        File second = picture("second.png", 20, 20, 0xFF0000C8, 0xFF0000C8);
        String out = new File(app.getCacheDir(), "combined.png").getPath();

        ImageProcessing.combinePhotos(base.getPath(), second.getPath(), out, CombinePhotosService.ALGORITHM_GETFIRST, 0);
        // The get-first algorithm copies the base file byte for byte.
        assertArrayEquals(Files.readAllBytes(base.toPath()), Files.readAllBytes(new File(out).toPath()));

        ImageProcessing.combinePhotos(base.getPath(), second.getPath(), out, CombinePhotosService.ALGORITHM_SCREEN, 0);
        Bitmap full = AppTesting.load(out);
        assertEquals(40, full.getWidth());
        // Screen keeps the base's size and stretches the 20 × 20 second over it. Screening a
        // channel against 0 keeps the other value, so red 100 from the base and blue 200 from the
        // second give 0x6400C8 at (39, 39).
        assertEquals(0xFF6400C8, full.getPixel(39, 39));
        ImageProcessing.combinePhotos(base.getPath(), second.getPath(), out, CombinePhotosService.ALGORITHM_SCREEN, 50);
        // The last argument is the second photo's transparency in percent: at 50 its blue 200
        // counts about half, giving 99 (0x63), and at 100 it vanishes.
        assertEquals(0xFF640063, AppTesting.load(out).getPixel(0, 0));
        ImageProcessing.combinePhotos(base.getPath(), second.getPath(), out, CombinePhotosService.ALGORITHM_SCREEN, 100);
        assertEquals(0xFF640000, AppTesting.load(out).getPixel(0, 0));
    }
}
