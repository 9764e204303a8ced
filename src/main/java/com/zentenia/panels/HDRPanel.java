package com.zentenia.panels;

import org.json.JSONException;

/**
 * A button panel whose items are actions: a tap on an item reports its position (0 is back, 1
 * the share menu for ChooseProcessingFragment). Items that open a panel still open it.
 */
public class HDRPanel extends ButtonPanel {

    public interface OnActionListener {
        void onAction(int action);
    }

    private OnActionListener onActionListener;

    public HDRPanel(PanelManager manager, PanelInfo info) throws JSONException {
        super(manager, info);
    }

    public void setOnActionListener(OnActionListener listener) {
        onActionListener = listener;
    }

    @Override
    protected void onItemClick(LauncherItemView item) {
        if (item.getPanelName() == null && onActionListener != null) {
            onActionListener.onAction(getItems().indexOf(item));
        } else {
            super.onItemClick(item);
        }
    }
}
