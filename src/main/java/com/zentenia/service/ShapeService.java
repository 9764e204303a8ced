package com.zentenia.service;

import com.zentenia.app_photoeditor.activities.ChooseProcessingFragment;
import com.zentenia.panels.PanelManager;
import com.zentenia.service.base.BaseService;
import com.zentenia.sticker.DrawableHighlightView;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

import java.util.List;

public abstract class ShapeService extends BaseService {
    protected ImageViewTouch imageViewTouch;
    protected List<String> stickerProductIds;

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

    @Override public String getName() { return getClass().getSimpleName(); }
    @Override public void clear() { }
    @Override public DrawableHighlightView getHighlightView() { return null; }
    @Override public void setDrawableHighlightView(DrawableHighlightView highlightView) { }
}
