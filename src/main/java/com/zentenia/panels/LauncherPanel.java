package com.zentenia.panels;

import android.content.Context;

public class LauncherPanel extends ButtonPanel {

    public interface OnLaunchPanelListener {
        void onLaunchPanelSelected(String name);
    }

    public LauncherPanel(Context context) {
        super(context);
    }

    public void setOnLaunchPanelListener(OnLaunchPanelListener listener) {
    }
}
