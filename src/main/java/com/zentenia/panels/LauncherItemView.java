package com.zentenia.panels;

import android.content.Context;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class LauncherItemView extends LinearLayout {
    public boolean locked = false;
    private List<String> productIds = new ArrayList<String>();

    public LauncherItemView(Context context) {
        super(context);
    }

    public List<String> getProductIds() {
        return productIds;
    }
}
