package com.zentenia.panels;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class SliderPanel extends ButtonPanel {

    public SliderPanel(Context context) {
        super(context);
    }

    public boolean isLocked() {
        return false;
    }

    public List<String> getProductIds() {
        return new ArrayList<String>();
    }
}
