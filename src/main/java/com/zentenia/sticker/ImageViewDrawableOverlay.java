package com.zentenia.sticker;

import android.content.Context;
import android.util.AttributeSet;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

import java.util.ArrayList;
import java.util.List;

public class ImageViewDrawableOverlay extends ImageViewTouch {
    private final List<DrawableHighlightView> overlays = new ArrayList<DrawableHighlightView>();

    public ImageViewDrawableOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setForceSingleSelection(boolean single) {
    }

    public void setDropTargetListener(DropTarget.DropTargetListener listener) {
    }

    public void setScaleWithContent(boolean scale) {
    }

    public void clearOverlays() {
        overlays.clear();
    }

    public int getHighlightCount() {
        return overlays.size();
    }

    public DrawableHighlightView getHighlightViewAt(int index) {
        return index < overlays.size() ? overlays.get(index) : null;
    }

    public void addHighlightView(DrawableHighlightView view) {
        overlays.add(view);
    }

    public void removeHightlightView(DrawableHighlightView view) {
        overlays.remove(view);
    }

    public DrawableHighlightView removeAndReturnHightlightView(DrawableHighlightView view) {
        overlays.remove(view);
        return view;
    }
}
