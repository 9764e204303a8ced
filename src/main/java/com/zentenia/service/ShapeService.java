package com.zentenia.service;

import com.zentenia.app_photoeditor.activities.ChooseProcessingFragment;
import com.zentenia.panels.PanelManager;
import com.zentenia.service.base.BaseService;
import com.zentenia.sticker.DrawableHighlightView;
import com.zentenia.sticker.ImageViewDrawableOverlay;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

import java.util.List;

/**
 * A service that places a shape (a sticker or a background) on the photo. It keeps the products
 * that unlock the chosen shape and the overlay that shows it on the image view, if any.
 */
public abstract class ShapeService extends BaseService {
    protected ImageViewTouch imageViewTouch;
    protected List<String> stickerProductIds;
    private DrawableHighlightView highlightView;

    public ShapeService(ChooseProcessingFragment chooseProcessing, ImageViewTouch imageViewTouch, PanelManager panelManager, String action, String actionGroup) {
        setChooseProcessing(chooseProcessing);
        this.imageViewTouch = imageViewTouch;
        setPanelManager(panelManager);
        setAction(action);
        setActionGroup(actionGroup);
    }

    protected ShapeService self() {
        return this;
    }

    @Override
    public String getName() {
        return getClass().getSimpleName();
    }

    /**
     * Takes the shape's overlay off the image view and forgets the chosen shape.
     */
    @Override
    public void clear() {
        if (highlightView != null && imageViewTouch instanceof ImageViewDrawableOverlay) {
            highlightView.setOnDeleteClickListener(null);
            ((ImageViewDrawableOverlay) imageViewTouch).removeHightlightView(highlightView);
        }
        highlightView = null;
        stickerProductIds = null;
    }

    @Override
    public DrawableHighlightView getHighlightView() {
        return highlightView;
    }

    @Override
    public void setDrawableHighlightView(DrawableHighlightView highlightView) {
        this.highlightView = highlightView;
    }
}
