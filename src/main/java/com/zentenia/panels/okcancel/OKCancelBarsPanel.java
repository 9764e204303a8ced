package com.zentenia.panels.okcancel;

import android.content.Context;

public class OKCancelBarsPanel extends OKCancelPanel {

    public OKCancelBarsPanel(Context context) {
        super(context);
    }

    public void hideColorBar() {
    }

    public void setToDefaultValues() {
    }
}
