package com.zentenia.panels.fragment.grid;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;

import com.zentenia.panels.ButtonPanel;
import com.zentenia.panels.LauncherItemView;

import java.util.List;

public class GridPagerPanel extends FrameLayout {

    public interface OnGridItemClickListener {
        void onClick(String path, LauncherItemView item, boolean locked);
    }

    public GridPagerPanel(Context context) {
        super(context);
    }

    public void setPath(String path) {
    }

    public void setOnGridItemClickListener(OnGridItemClickListener listener) {
    }

    public ButtonPanel.OnItemListener getOnItemListener() {
        return null;
    }

    public void setItemsWithAssetsFolders(List<LauncherItemView> items, int width, HorizontalScrollView scrollView, View root) {
    }

    public void clearCache() {
    }

    public void updateAdapter() {
    }
}
