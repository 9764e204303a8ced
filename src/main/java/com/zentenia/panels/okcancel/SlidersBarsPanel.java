package com.zentenia.panels.okcancel;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class SlidersBarsPanel extends OKCancelPanel {

    public SlidersBarsPanel(Context context) {
        super(context);
    }

    public boolean isLocked() {
        return false;
    }

    public List<String> getProductIds() {
        return new ArrayList<String>();
    }
}
