package com.zentenia.sticker;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * A drawable laid over the image of an ImageViewDrawableOverlay, at a place given in image
 * pixels, so that it moves and zooms with the image.
 */
public class DrawableHighlightView {

    public interface OnDeleteClickListener {
        void onDeleteClick();
    }

    private final Drawable content;
    private final RectF imageRect;
    private final RectF screenRect = new RectF();
    private OnDeleteClickListener onDeleteClickListener;

    public DrawableHighlightView(Drawable content, RectF imageRect) {
        this.content = content;
        this.imageRect = new RectF(imageRect);
    }

    public void setOnDeleteClickListener(OnDeleteClickListener listener) {
        onDeleteClickListener = listener;
    }

    /**
     * The overlay deleted this view: its listener hears it.
     */
    void onDelete() {
        if (onDeleteClickListener != null) {
            onDeleteClickListener.onDeleteClick();
        }
    }

    /**
     * Draws the content where the image matrix puts its image rectangle on screen.
     */
    public void draw(Canvas canvas, Matrix imageMatrix) {
        imageMatrix.mapRect(screenRect, imageRect);
        content.setBounds(Math.round(screenRect.left), Math.round(screenRect.top), Math.round(screenRect.right), Math.round(screenRect.bottom));
        content.draw(canvas);
    }
}
