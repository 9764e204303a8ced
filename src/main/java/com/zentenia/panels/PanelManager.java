package com.zentenia.panels;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.zentenia.core.Utils;
import com.zentenia.panels.okcancel.OKCancelBarsPanel;
import com.zentenia.panels.okcancel.OKCancelPanel;
import com.zentenia.panels.okcancel.SlidersBarsPanel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds the editor's panels from the panel data in assets and shows one of them at a time. A
 * shown panel remembers the panel it was opened from, and upLevel goes back there.
 */
public class PanelManager extends LinearLayout {
    private static final String PANELS_FILE = "panels.json";

    public List<IPanel> panels = new ArrayList<IPanel>();
    private IPanel currPanel;

    public PanelManager(Context context, AttributeSet attrs) {
        super(context, attrs);
        try {
            JSONArray list = new JSONObject(readAsset(context, PANELS_FILE)).getJSONArray("panels");
            for (int i = 0; i < list.length(); i++) {
                BasePanel panel = createPanel(new PanelInfo(list.getJSONObject(i)));
                panel.setVisibility(GONE);
                addView(panel, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                panels.add(panel);
            }
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("The panel data " + PANELS_FILE + " can't be read", e);
        }
    }

    private static String readAsset(Context context, String name) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Utils.copy(context.getAssets().open(name), out);
        return out.toString("UTF-8");
    }

    private BasePanel createPanel(PanelInfo info) throws JSONException {
        String type = info.getType();
        if (type.equals("ok_cancel_panel")) {
            if (info.getView().equals("OKCancelBarsPanel")) {
                return new OKCancelBarsPanel(this, info);
            }
            return new OKCancelPanel(this, info);
        }
        if (type.equals("sliders_bars_panel")) {
            return new SlidersBarsPanel(this, info);
        }
        if (type.equals("slider_panel")) {
            return new SliderPanel(this, info);
        }
        if (type.equals("button_panel")) {
            if (info.getView().equals("LauncherPanel")) {
                return new LauncherPanel(this, info);
            }
            if (info.getView().equals("HDRPanel")) {
                return new HDRPanel(this, info);
            }
            return new ButtonPanel(this, info);
        }
        throw new JSONException("Unknown panel type " + type + " of " + info.getName());
    }

    public IPanel getCurrPanel() {
        return currPanel;
    }

    /**
     * Null when no panel has that name.
     */
    public IPanel getPanel(String name) {
        for (IPanel panel : panels) {
            if (panel.getPanelName().equals(name)) {
                return panel;
            }
        }
        return null;
    }

    /**
     * Shows the named panel in place of the current one; rootPanel is where upLevel returns to
     * (null: the panel is a root). An unknown name changes nothing.
     */
    public void ShowPanel(String name, IPanel rootPanel) {
        IPanel panel = getPanel(name);
        if (panel == null) {
            return;
        }
        panel.setRootPanel(rootPanel);
        show(panel);
    }

    /**
     * Goes back to the panel the current one was opened from. False at a root panel.
     */
    public boolean upLevel() {
        if (currPanel == null || currPanel.getRootPanel() == null) {
            return false;
        }
        show(currPanel.getRootPanel());
        return true;
    }

    private void show(IPanel panel) {
        if (currPanel != null && currPanel != panel) {
            ((View) currPanel).setVisibility(GONE);
            currPanel.onHide();
        }
        currPanel = panel;
        ((View) panel).setVisibility(VISIBLE);
        panel.onShow();
    }

    /**
     * Gives every view of every panel its touch back once a processing pass has ended.
     */
    public void enableViews() {
        enable(this);
    }

    private static void enable(View view) {
        view.setEnabled(true);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                enable(group.getChildAt(i));
            }
        }
    }

    public void unlockAll() {
        for (IPanel panel : panels) {
            panel.unlockAll();
        }
    }

    /**
     * Panels and items that the bought product unlocks are no longer locked.
     */
    public void unlockByProductId(String productId) {
        for (IPanel panel : panels) {
            panel.unlockByProductId(productId);
        }
    }
}
