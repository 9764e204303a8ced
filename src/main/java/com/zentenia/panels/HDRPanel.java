package com.zentenia.panels;

import android.content.Context;

public class HDRPanel extends ButtonPanel {

    public interface OnActionListener {
        void onAction(int action);
    }

    public HDRPanel(Context context) {
        super(context);
    }

    public void setOnActionListener(OnActionListener listener) {
    }
}
