/*
 * Every editor service meets this contract; ServicesManager finds a service by its action and
 * sorts its applied queue by priority.
 */
package com.zentenia.service.base;

import com.zentenia.core.Preset;
import com.zentenia.panels.ButtonPanel;
import com.zentenia.panels.okcancel.IOkCancelListener;
import com.zentenia.sticker.DrawableHighlightView;

import java.util.ArrayList;

public interface IService {
    String getName();
    String getAction();
    /**
     * PRIORITY_HIGH or above places the service among the high ones.
     */
    int getPriority();
    void setPriority(int priority);
    ButtonPanel.OnItemListener getOnItemListener();
    ButtonPanel.OnLaunchPanelListener getOnLaunchPanelListener();
    ButtonPanel.OnStateListener getOnStateListener();
    IOkCancelListener getOkCancelListener();
    ArrayList<Preset> getFilterPreset();
    /**
     * ServicesManager calls this on each service before dropping them all.
     */
    void clear();
    DrawableHighlightView getHighlightView();
    void setDrawableHighlightView(DrawableHighlightView highlightView);
}
