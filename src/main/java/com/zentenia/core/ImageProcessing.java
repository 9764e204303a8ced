package com.zentenia.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.AsyncTask;

import com.zentenia.core.filters.BackgroundStickerFilter;
import com.zentenia.core.filters.BlendFilter;
import com.zentenia.core.filters.BlurFilter;
import com.zentenia.core.filters.FlipRotateFilter;
import com.zentenia.core.filters.GrayFilter;
import com.zentenia.service.CombinePhotosService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * Runs the processing presets of a Presets JSON over a picture, in Java. One instance runs one
 * picture: processPictureAsync works on a background thread and reports to the callback on the
 * main thread, onStart first, then onSuccess, onFail or onCancelled.
 */
public class ImageProcessing {

    private Context context;
    private String presetsJson;
    private int width;
    private int height;
    private ProcessingCallback callback;
    private boolean cancellable = false;
    private ProcessingTask task;

    /**
     * The picture is read scaled down to fit width × height with its aspect kept; a smaller
     * picture keeps its size.
     */
    public ImageProcessing(Context context, String presetsJson, int width, int height, ProcessingCallback callback) {
        this.context = context;
        this.presetsJson = presetsJson;
        this.width = width;
        this.height = height;
        this.callback = callback;
    }

    public void setCancellable(boolean cancellable) {
        this.cancellable = cancellable;
    }

    /**
     * Only a cancellable run can be cancelled. A run cancelled before its result is delivered stops
     * after the filter in hand, writes nothing more and ends in onCancelled.
     */
    public void cancel() {
        if (cancellable && task != null) {
            task.cancel(false);
        }
    }

    /**
     * Processes the first source into outPath: PNG when the name ends in ".png", JPEG otherwise.
     */
    public void processPictureAsync(List<String> sources, String outPath) {
        task = new ProcessingTask(sources.get(0), outPath);
        // AsyncTask runs its tasks one at a time, so only one picture is processed at once.
        task.execute();
    }

    private class ProcessingTask extends AsyncTask<Void, Void, Throwable> {
        private String source;
        private String outPath;

        ProcessingTask(String source, String outPath) {
            this.source = source;
            this.outPath = outPath;
        }

        @Override
        protected void onPreExecute() {
            callback.onStart();
        }

        @Override
        protected Throwable doInBackground(Void... params) {
            try {
                Preset[] presets = Presets.fromJSON(presetsJson).getProcessingPresets();
                Bitmap picture = Utils.getThumbnailFromPath(source, width, height);
                if (picture == null) {
                    throw new IOException("Can't read " + source);
                }
                for (Preset preset : presets) {
                    for (Filter filter : preset.getFilters()) {
                        if (isCancelled()) {
                            return null;
                        }
                        picture = applyFilter(filter, picture);
                    }
                }
                if (!isCancelled()) {
                    saveBitmap(picture, outPath);
                }
                return null;
            } catch (Throwable e) {
                // OutOfMemoryError included: a failed run is reported, not thrown.
                return e;
            }
        }

        @Override
        protected void onPostExecute(Throwable error) {
            if (error == null) {
                callback.onSuccess(outPath);
            } else {
                callback.onFail(error);
            }
        }

        @Override
        protected void onCancelled(Throwable error) {
            callback.onCancelled();
        }
    }

    private Bitmap applyFilter(Filter filter, Bitmap picture) throws IOException {
        if (filter instanceof GrayFilter) {
            return gray(picture, ((GrayFilter) filter).isUse3channels());
        }
        if (filter instanceof BlurFilter) {
            return blur(picture, ((BlurFilter) filter).getBlurSize());
        }
        if (filter instanceof BlendFilter) {
            return blend(picture, (BlendFilter) filter);
        }
        if (filter instanceof FlipRotateFilter) {
            return flipRotate(picture, (FlipRotateFilter) filter);
        }
        if (filter instanceof BackgroundStickerFilter) {
            return backgroundSticker(picture, (BackgroundStickerFilter) filter);
        }
        // CropFilter, FocusFilter and PerspectiveTransformFilter are never given a region, area or
        // points, so the picture goes on unchanged.
        return picture;
    }

    /**
     * Luma as in BT.601: 0.299 R + 0.587 G + 0.114 B.
     */
    private static Bitmap gray(Bitmap picture, boolean use3channels) {
        int[] pixels = getPixels(picture);
        for (int i = 0; i < pixels.length; i++) {
            int c = pixels[i];
            int luma = (299 * ((c >> 16) & 0xFF) + 587 * ((c >> 8) & 0xFF) + 114 * (c & 0xFF) + 500) / 1000;
            // A single grey channel has no alpha: the picture becomes opaque.
            int alpha = use3channels ? c >>> 24 : 0xFF;
            pixels[i] = (alpha << 24) | (luma << 16) | (luma << 8) | luma;
        }
        return Bitmap.createBitmap(pixels, picture.getWidth(), picture.getHeight(), Bitmap.Config.ARGB_8888);
    }

    /**
     * Three box blurs in a row, each across then down, approach a gaussian blur; their radii add up
     * to the given radius, so a colour spreads that many pixels. The colours are weighted by their
     * alpha, so transparent pixels lend no colour, and every pixel keeps its own alpha.
     */
    private static Bitmap blur(Bitmap picture, int radius) {
        if (radius <= 0) {
            return picture;
        }
        int w = picture.getWidth();
        int h = picture.getHeight();
        int[] pixels = getPixels(picture);
        int[][] channels = new int[4][pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            int c = pixels[i];
            int alpha = c >>> 24;
            channels[0][i] = alpha;
            channels[1][i] = ((c >> 16) & 0xFF) * alpha;
            channels[2][i] = ((c >> 8) & 0xFF) * alpha;
            channels[3][i] = (c & 0xFF) * alpha;
        }
        int[] across = new int[pixels.length];
        for (int pass = 0; pass < 3; pass++) {
            // e.g. 25 gives 9, 8 and 8
            int passRadius = radius / 3 + (pass < radius % 3 ? 1 : 0);
            if (passRadius == 0) {
                continue;
            }
            for (int[] channel : channels) {
                boxBlur(channel, across, w, h, passRadius, true);
                boxBlur(across, channel, w, h, passRadius, false);
            }
        }
        for (int i = 0; i < pixels.length; i++) {
            int alpha = channels[0][i];
            if (alpha > 0) {
                int r = Math.min(255, (channels[1][i] + alpha / 2) / alpha);
                int g = Math.min(255, (channels[2][i] + alpha / 2) / alpha);
                int b = Math.min(255, (channels[3][i] + alpha / 2) / alpha);
                pixels[i] = (pixels[i] & 0xFF000000) | (r << 16) | (g << 8) | b;
            }
        }
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
    }

    /**
     * One box blur along the rows (across) or the columns; the edge pixels stand in for those
     * beyond the edge.
     */
    private static void boxBlur(int[] src, int[] dst, int w, int h, int radius, boolean across) {
        int lines = across ? h : w;
        int length = across ? w : h;
        int step = across ? 1 : w;
        int window = 2 * radius + 1;
        for (int line = 0; line < lines; line++) {
            int start = across ? line * w : line;
            int sum = 0;
            for (int k = -radius; k <= radius; k++) {
                sum += src[start + clamp(k, length) * step];
            }
            for (int i = 0; i < length; i++) {
                dst[start + i * step] = (sum + window / 2) / window;
                sum += src[start + clamp(i + radius + 1, length) * step] - src[start + clamp(i - radius, length) * step];
            }
        }
    }

    private static int clamp(int i, int length) {
        return i < 0 ? 0 : (i >= length ? length - 1 : i);
    }

    /**
     * The asset is stretched over the picture and blended by its own alpha; overlay is the only
     * algorithm: dark parts of the picture multiply, light parts screen. The picture's alpha stays.
     */
    private Bitmap blend(Bitmap picture, BlendFilter filter) throws IOException {
        InputStream in = context.getAssets().open(filter.getBlendSrc());
        Bitmap source;
        try {
            source = BitmapFactory.decodeStream(in);
        } finally {
            in.close();
        }
        if (source == null) {
            throw new IOException("Can't read asset " + filter.getBlendSrc());
        }
        int w = picture.getWidth();
        int h = picture.getHeight();
        int[] pixels = getPixels(picture);
        int[] layer = getPixels(Bitmap.createScaledBitmap(source, w, h, true));
        for (int i = 0; i < pixels.length; i++) {
            int weight = layer[i] >>> 24;
            int result = pixels[i] & 0xFF000000;
            for (int shift = 0; shift <= 16; shift += 8) {
                int base = (pixels[i] >> shift) & 0xFF;
                int top = (layer[i] >> shift) & 0xFF;
                int overlay = base < 128 ? 2 * base * top / 255 : 255 - 2 * (255 - base) * (255 - top) / 255;
                result |= (base + (overlay - base) * weight / 255) << shift;
            }
            pixels[i] = result;
        }
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
    }

    private static Bitmap flipRotate(Bitmap picture, FlipRotateFilter filter) {
        Matrix matrix = new Matrix();
        matrix.setScale(filter.isFlipHorizontal() ? -1 : 1, filter.isFlipVertical() ? -1 : 1);
        matrix.postRotate(filter.getAngle());
        return Bitmap.createBitmap(picture, 0, 0, picture.getWidth(), picture.getHeight(), matrix, true);
    }

    /**
     * The background at the filter's path becomes the canvas, fitted into the processing size. The
     * picture is stretched to scaleW × scaleH background pixels (times the fit), turned by angle
     * degrees about its centre and centred at (x × canvas width, y × canvas height), as opaque as
     * the filter's brightness (0 to 1; the default 50 is fully opaque, as in FaceInHoleView);
     * reverseBlend draws it over the background, otherwise the background is drawn over it and it
     * shows only through the background's transparent parts.
     */
    private Bitmap backgroundSticker(Bitmap picture, BackgroundStickerFilter filter) throws IOException {
        String path = filter.getPath();
        // BackgroundService keeps the app's own backgrounds relative to their folder.
        if (!new File(path).isAbsolute()) {
            path = context.getExternalFilesDir(null) + "/assets/sd/" + path;
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        Bitmap background = Utils.getThumbnailFromPath(path, width, height);
        if (background == null) {
            throw new IOException("Can't read background " + path);
        }
        float fitX = background.getWidth() / (float) bounds.outWidth;
        float fitY = background.getHeight() / (float) bounds.outHeight;

        Bitmap result = Bitmap.createBitmap(background.getWidth(), background.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        Paint photoPaint = new Paint(paint);
        photoPaint.setAlpha(Math.round(Math.max(0f, Math.min(1f, filter.getBrightness())) * 255));
        Matrix matrix = new Matrix();
        matrix.setTranslate(-picture.getWidth() / 2f, -picture.getHeight() / 2f);
        matrix.postScale((float) (filter.getScaleW() * fitX / picture.getWidth()),
                (float) (filter.getScaleH() * fitY / picture.getHeight()));
        matrix.postRotate((float) filter.getAngle());
        matrix.postTranslate((float) (filter.getX() * result.getWidth()), (float) (filter.getY() * result.getHeight()));
        if (filter.isReverseBlend()) {
            canvas.drawBitmap(background, 0, 0, paint);
            canvas.drawBitmap(picture, matrix, photoPaint);
        } else {
            canvas.drawBitmap(picture, matrix, photoPaint);
            canvas.drawBitmap(background, 0, 0, paint);
        }
        return result;
    }

    /**
     * The hole of a background: the bounds of its transparent (less than half opaque) pixels as
     * {left, top, right, bottom} fractions of the picture. A picture without a hole, or one that
     * can't be read, gives the whole picture.
     */
    public static double[] defineHole(String pngPath) {
        Bitmap bitmap = BitmapFactory.decodeFile(pngPath);
        if (bitmap == null) {
            return new double[]{0, 0, 1, 1};
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = getPixels(bitmap);
        int left = w, top = h, right = -1, bottom = -1;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                if ((pixels[y * w + x] >>> 24) < 128) {
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                    top = Math.min(top, y);
                    bottom = Math.max(bottom, y);
                }
            }
        }
        if (right < 0) {
            return new double[]{0, 0, 1, 1};
        }
        return new double[]{left / (double) w, top / (double) h, (right + 1) / (double) w, (bottom + 1) / (double) h};
    }

    /**
     * Writes outPath from two photos. ALGORITHM_GETFIRST: outPath is a copy of the base.
     * ALGORITHM_SCREEN: the second photo is stretched to the base and screen-blended over it;
     * opacity is the second photo's transparency in percent, so 0 gives the full screen blend and
     * 100 leaves the base as it is.
     */
    public static void combinePhotos(String basePath, String secondPath, String outPath, int algorithm, int opacity) {
        try {
            if (algorithm == CombinePhotosService.ALGORITHM_SCREEN) {
                Bitmap base = BitmapFactory.decodeFile(basePath);
                Bitmap second = BitmapFactory.decodeFile(secondPath);
                if (base == null || second == null) {
                    throw new IOException("Can't read " + (base == null ? basePath : secondPath));
                }
                int w = base.getWidth();
                int h = base.getHeight();
                int[] pixels = getPixels(base);
                int[] layer = getPixels(Bitmap.createScaledBitmap(second, w, h, true));
                for (int i = 0; i < pixels.length; i++) {
                    int weight = (100 - opacity) * (layer[i] >>> 24) / 100;
                    int result = pixels[i] & 0xFF000000;
                    for (int shift = 0; shift <= 16; shift += 8) {
                        int bottom = (pixels[i] >> shift) & 0xFF;
                        int top = (layer[i] >> shift) & 0xFF;
                        int screen = 255 - (255 - bottom) * (255 - top) / 255;
                        result |= (bottom + (screen - bottom) * weight / 255) << shift;
                    }
                    pixels[i] = result;
                }
                saveBitmap(Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888), outPath);
            } else {
                OutputStream out = new FileOutputStream(outPath);
                try {
                    Utils.copy(new File(basePath), out);
                } finally {
                    out.close();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    static int[] getPixels(Bitmap bitmap) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return pixels;
    }

    /**
     * PNG when the name ends in ".png", JPEG otherwise.
     */
    static void saveBitmap(Bitmap bitmap, String path) throws IOException {
        OutputStream out = new FileOutputStream(path);
        try {
            boolean png = path.endsWith(".png");
            if (!bitmap.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, out)) {
                throw new IOException("Can't write " + path);
            }
        } finally {
            out.close();
        }
    }
}
