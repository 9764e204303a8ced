package com.zentenia.panels;

import android.content.Context;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class ButtonPanel extends LinearLayout implements IPanel {

    public interface OnItemListener {
        boolean onItemSelected(LauncherItemView item, String name, boolean locked);
        void onLockedItemSelected(String name, LauncherItemView item);
    }

    public interface OnStateListener {
        void onShow(List<LauncherItemView> items);
        void onHide();
    }

    public interface OnLaunchPanelListener {
        void onLaunchPanelSelected(LauncherItemView itemView, String name, List<String> items);
    }

    public static class PanelInfo {
        private String withFragment;

        public String getWithFragment() {
            return withFragment;
        }
    }

    private final PanelInfo panelInfo = new PanelInfo();
    private final List<LauncherItemView> items = new ArrayList<LauncherItemView>();
    private IPanel rootPanel;

    public ButtonPanel(Context context) {
        super(context);
    }

    public PanelInfo getPanelInfo() {
        return panelInfo;
    }

    public List<LauncherItemView> getItems() {
        return items;
    }

    public void setOnItemListener(OnItemListener listener, boolean grid) {
    }

    public void setOnLaunchListener(OnLaunchPanelListener listener) {
    }

    public void setItemClicked(String name) {
    }

    public void callOnClickItem(String name) {
    }

    public HorizontalScrollView getHorizontalScrollView() {
        return null;
    }

    public View getRoot() {
        return this;
    }

    @Override public String getPanelName() { return ""; }
    @Override public String getPanelType() { return "button_panel"; }
    @Override public String getAction() { return ""; }
    @Override public String getActionGroup() { return ""; }
    @Override public int getPriority() { return 0; }
    @Override public IPanel getRootPanel() { return rootPanel; }
    @Override public void setRootPanel(IPanel rootPanel) { this.rootPanel = rootPanel; }
    @Override public void restoreOriginal() { }
    @Override public void setOnStateListener(OnStateListener listener) { }
}
