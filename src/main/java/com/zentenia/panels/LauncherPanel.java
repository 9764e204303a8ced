/*
 * Extends the panel launch of ButtonPanel. The inherited launchPanel runs first, and only after it
 * has run is the listener, if one is set, told the name of the item's panel.
 */
package com.zentenia.panels;

import org.json.JSONException;

/**
 * A button panel that also reports the name of each panel it opens.
 */
public class LauncherPanel extends ButtonPanel {

    public interface OnLaunchPanelListener {
        void onLaunchPanelSelected(String name);
    }

    private OnLaunchPanelListener onLaunchPanelListener;

    public LauncherPanel(PanelManager manager, PanelInfo info) throws JSONException {
        super(manager, info);
    }

    public void setOnLaunchPanelListener(OnLaunchPanelListener listener) {
        onLaunchPanelListener = listener;
    }

    @Override
    protected void launchPanel(LauncherItemView item) {
        super.launchPanel(item);
        if (onLaunchPanelListener != null) {
            onLaunchPanelListener.onLaunchPanelSelected(item.getPanelName());
        }
    }
}
