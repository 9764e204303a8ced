package com.zentenia.panels;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class PanelManager extends LinearLayout {
    public List<IPanel> panels = new ArrayList<IPanel>();
    private IPanel currPanel;

    public PanelManager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IPanel getCurrPanel() {
        return currPanel;
    }

    public IPanel getPanel(String name) {
        return null;
    }

    public void ShowPanel(String name, IPanel rootPanel) {
    }

    public boolean upLevel() {
        return false;
    }

    public void enableViews() {
    }

    public void unlockAll() {
    }

    public void unlockByProductId(String productId) {
    }
}
