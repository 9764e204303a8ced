package com.zentenia.sticker;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.aviary.android.feather.library.services.drag.DragView;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

import java.util.ArrayList;
import java.util.List;

/**
 * An ImageViewTouch that draws DrawableHighlightViews over its image and takes drops for its
 * listener.
 */
public class ImageViewDrawableOverlay extends ImageViewTouch implements DropTarget {
    private final List<DrawableHighlightView> overlays = new ArrayList<DrawableHighlightView>();
    // At most one overlay: adding one deletes the others
    private boolean forceSingleSelection = false;
    // Overlays zoom with the image; otherwise they keep the size the image has when fitted
    private boolean scaleWithContent = false;
    private DropTarget.DropTargetListener dropTargetListener;

    public ImageViewDrawableOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setForceSingleSelection(boolean single) {
        forceSingleSelection = single;
    }

    public void setDropTargetListener(DropTarget.DropTargetListener listener) {
        dropTargetListener = listener;
    }

    public void setScaleWithContent(boolean scale) {
        scaleWithContent = scale;
        invalidate();
    }

    @Override
    public boolean acceptDrop(DragControllerService.DragSource source, int x, int y, int xOffset, int yOffset, DragView dragView, Object dragInfo) {
        return dropTargetListener != null && dropTargetListener.acceptDrop(source, x, y, xOffset, yOffset, dragView, dragInfo);
    }

    @Override
    public void onDrop(DragControllerService.DragSource source, int x, int y, int xOffset, int yOffset, DragView dragView, Object dragInfo) {
        if (dropTargetListener != null) {
            dropTargetListener.onDrop(source, x, y, xOffset, yOffset, dragView, dragInfo);
        }
    }

    /**
     * Deletes every overlay.
     */
    public void clearOverlays() {
        while (!overlays.isEmpty()) {
            removeHightlightView(overlays.get(0));
        }
    }

    public int getHighlightCount() {
        return overlays.size();
    }

    /**
     * Null when there is no overlay at that index.
     */
    public DrawableHighlightView getHighlightViewAt(int index) {
        return index < overlays.size() ? overlays.get(index) : null;
    }

    public void addHighlightView(DrawableHighlightView view) {
        if (forceSingleSelection) {
            clearOverlays();
        }
        overlays.add(view);
        invalidate();
    }

    /**
     * Deletes the overlay: its delete listener hears it.
     */
    public void removeHightlightView(DrawableHighlightView view) {
        if (overlays.remove(view)) {
            view.onDelete();
            invalidate();
        }
    }

    /**
     * Takes the overlay off without deleting it, so that it can be added back.
     */
    public DrawableHighlightView removeAndReturnHightlightView(DrawableHighlightView view) {
        overlays.remove(view);
        invalidate();
        return view;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (DrawableHighlightView view : overlays) {
            view.draw(canvas, scaleWithContent ? getImageViewMatrix() : mBaseMatrix);
        }
    }
}
