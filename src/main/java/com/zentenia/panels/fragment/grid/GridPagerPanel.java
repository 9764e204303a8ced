/*
 * Shows one assets folder of pictures in a three-column grid and hands out a copy of the picture
 * tapped. The folder is picked either by a ButtonPanel item chosen through getOnItemListener or by
 * the first item given to setItemsWithAssetsFolders. showFolder then fills the picture list, and
 * the adapter draws each cell from a downsampled thumbnail kept in the cache until clearCache. The
 * folder path is built from whatever setPath stored at the moment a folder is shown.
 */
package com.zentenia.panels.fragment.grid;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;

import com.ixvoro.photo.app.cutpastephoto.R;
import com.zentenia.core.Utils;
import com.zentenia.panels.ButtonPanel;
import com.zentenia.panels.LauncherItemView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shows the pictures of one assets folder, path + "/" + the name of the panel item chosen. A
 * tapped picture is copied, with its "-alpha.png" and "-mask.png" companions, to
 * getExternalFilesDir(null)/assets/sd/ under the same path, and the copy's path goes to the
 * OnGridItemClickListener.
 */
public class GridPagerPanel extends FrameLayout {

    /**
     * Receives the absolute path of the copied picture, the item whose folder it came from and
     * that item's lock flag at the time of the tap.
     */
    public interface OnGridItemClickListener {
        void onClick(String path, LauncherItemView item, boolean locked);
    }

    /**
     * Cells per row, which also divides the width given to setItemsWithAssetsFolders into cell
     * sizes.
     */
    private static final int COLUMNS = 3;
    // Companions carry a picture's transparency; they are copied with it and not shown
    private static final String[] COMPANIONS = {"-alpha.png", "-mask.png"};

    private final GridView gridView;
    private final PicturesAdapter adapter = new PicturesAdapter();
    // Asset paths of the pictures shown
    private final List<String> pictures = new ArrayList<String>();
    /**
     * Decoded thumbnails keyed by asset path, so a cell scrolled back into view is not decoded
     * again; the map is emptied only by clearCache.
     */
    private final Map<String, Bitmap> cache = new HashMap<String, Bitmap>();
    private String path = "";
    /**
     * The item whose folder is shown, which stays null until the first showFolder.
     */
    private LauncherItemView item;
    /**
     * Side of a square cell in pixels: 100 dp at first, then width / COLUMNS once a width is
     * given; it is also the smallest side that thumbnail decoding aims for.
     */
    private int cellSize;
    private OnGridItemClickListener listener;

    public GridPagerPanel(Context context) {
        super(context);
        // The grid covers the photo while it is open
        setBackgroundColor(context.getResources().getColor(R.color.screen_background));
        cellSize = Math.round(100 * context.getResources().getDisplayMetrics().density);
        gridView = new GridView(context);
        gridView.setNumColumns(COLUMNS);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes pictures directly, because the adapter serves the same list
                // in the same order.
                onPictureClick(pictures.get(position));
            }
        });
        addView(gridView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * The assets folder whose subfolders are the items' folders.
     */
    public void setPath(String path) {
        // Read only when a folder is shown, so a new path takes effect at the next item chosen.
        this.path = path;
    }

    public void setOnGridItemClickListener(OnGridItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * A panel item chosen shows its folder.
     */
    public ButtonPanel.OnItemListener getOnItemListener() {
        // Free items and locked items both show their folder; the lock is looked at only later,
        // through item.locked, when a picture is tapped.
        return new ButtonPanel.OnItemListener() {
            @Override
            public boolean onItemSelected(LauncherItemView item, String name, boolean locked) {
                showFolder(item);
                return true;
            }

            @Override
            public void onLockedItemSelected(String name, LauncherItemView item) {
                showFolder(item);
            }
        };
    }

    /**
     * Shows the first item's folder, in cells that share the width out.
     */
    public void setItemsWithAssetsFolders(List<LauncherItemView> items, int width, HorizontalScrollView scrollView, View root) {
        // A width of 0 or less keeps the current cell size; for example, a width of 900 px gives
        // cells of 300 px.
        if (width > 0) {
            cellSize = width / COLUMNS;
        }
        // With no items, the grid keeps whatever it showed before.
        if (!items.isEmpty()) {
            showFolder(items.get(0));
        }
    }

    private void showFolder(LauncherItemView item) {
        this.item = item;
        // The old list is cleared first so pictures of two folders never mix, while cached
        // thumbnails stay because they are keyed by full asset path.
        pictures.clear();
        // With path "bg" and item name "red", the folder is "bg/red", and a file "x.png" in it is
        // listed as "bg/red/x.png".
        String folder = path + "/" + item.getName();
        for (String name : listAssets(folder)) {
            if (!isCompanion(name)) {
                pictures.add(folder + "/" + name);
            }
        }
        adapter.notifyDataSetChanged();
    }

    private String[] listAssets(String folder) {
        try {
            String[] names = getContext().getAssets().list(folder);
            if (names != null) {
                // Sorting fixes the grid order by name rather than by the order of the asset
                // listing.
                Arrays.sort(names);
                return names;
            }
        } catch (IOException e) {
            Log.e("GridPagerPanel", "Can't list " + folder, e);
        }
        // A missing folder or a failed listing gives an empty array, so the grid simply shows
        // nothing.
        return new String[0];
    }

    private static boolean isCompanion(String name) {
        for (String companion : COMPANIONS) {
            if (name.endsWith(companion)) {
                return true;
            }
        }
        return false;
    }

    private void onPictureClick(String assetPath) {
        String copy = copyToSd(assetPath);
        // Nothing is reported when the copy failed. item.locked is read at this point, so an
        // unlock made after the folder was shown counts.
        if (copy != null && listener != null) {
            listener.onClick(copy, item, item.locked);
        }
    }

    /**
     * Returns the copy's absolute path, or null when the picture can't be copied.
     */
    private String copyToSd(String assetPath) {
        // Copies mirror the asset path under the app's external files folder, so bg/red/x.png
        // becomes assets/sd/bg/red/x.png there.
        File sd = new File(getContext().getExternalFilesDir(null), "assets/sd");
        try {
            copyAsset(assetPath, new File(sd, assetPath));
            // folder and base are cut at the last '/' and the last '.'. For bg/red/x.png they are
            // bg/red and x, so the companions looked for are x-alpha.png and x-mask.png.
            String folder = assetPath.substring(0, assetPath.lastIndexOf('/'));
            List<String> names = Arrays.asList(listAssets(folder));
            String base = assetPath.substring(assetPath.lastIndexOf('/') + 1, assetPath.lastIndexOf('.'));
            for (String companion : COMPANIONS) {
                // A companion is copied only when the folder lists it, so a picture without
                // companions is copied alone.
                if (names.contains(base + companion)) {
                    copyAsset(folder + "/" + base + companion, new File(sd, folder + "/" + base + companion));
                }
            }
        } catch (IOException e) {
            Log.e("GridPagerPanel", "Can't copy " + assetPath, e);
            // Any failure, including one while copying a companion, drops the whole result even if
            // some files were already written.
            return null;
        }
        return new File(sd, assetPath).getAbsolutePath();
    }

    private void copyAsset(String assetPath, File out) throws IOException {
        // Creates the mirrored folders first, because FileOutputStream does not create missing
        // parent folders.
        out.getParentFile().mkdirs();
        OutputStream stream = new FileOutputStream(out);
        try {
            Utils.copy(getContext().getAssets().open(assetPath), stream);
        } finally {
            stream.close();
        }
    }

    /**
     * Recycles the thumbnails shown so far.
     */
    public void clearCache() {
        // Recycling frees the pixels of every cached thumbnail, and notifying the adapter makes
        // the visible cells decode fresh ones through thumbnail.
        for (Bitmap bitmap : cache.values()) {
            bitmap.recycle();
        }
        cache.clear();
        adapter.notifyDataSetChanged();
    }

    public void updateAdapter() {
        adapter.notifyDataSetChanged();
    }

    private Bitmap thumbnail(String assetPath) {
        Bitmap bitmap = cache.get(assetPath);
        if (bitmap != null) {
            return bitmap;
        }
        try {
            InputStream in = getContext().getAssets().open(assetPath);
            BitmapFactory.Options options = new BitmapFactory.Options();
            // A first pass with inJustDecodeBounds reads only the size, which is why the stream is
            // opened a second time for the real decode.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(in, null, options);
            in.close();
            options.inJustDecodeBounds = false;
            options.inSampleSize = 1;
            // The sample size doubles while the next halving still leaves both sides at least
            // cellSize. For a 1200x800 picture with 300 px cells, 2 gives 600x400 and 4 would give
            // 300x200, so 2 is kept.
            while (options.outWidth / (options.inSampleSize * 2) >= cellSize && options.outHeight / (options.inSampleSize * 2) >= cellSize) {
                options.inSampleSize *= 2;
            }
            in = getContext().getAssets().open(assetPath);
            bitmap = BitmapFactory.decodeStream(in, null, options);
            in.close();
        } catch (IOException e) {
            Log.e("GridPagerPanel", "Can't read " + assetPath, e);
        }
        // A failed decode is not cached, so it is tried again the next time the cell is drawn.
        if (bitmap != null) {
            cache.put(assetPath, bitmap);
        }
        return bitmap;
    }

    private class PicturesAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return pictures.size();
        }

        @Override
        public Object getItem(int position) {
            return pictures.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled cell is reused when it is an ImageView, and its layout params are set
            // every time because cellSize may have changed since the cell was made.
            ImageView view = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(getContext());
            view.setLayoutParams(new AbsListView.LayoutParams(cellSize, cellSize));
            view.setScaleType(ImageView.ScaleType.CENTER_CROP);
            view.setImageBitmap(thumbnail(pictures.get(position)));
            return view;
        }
    }
}
