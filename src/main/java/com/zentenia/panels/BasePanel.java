package com.zentenia.panels;

import android.widget.LinearLayout;

import java.util.List;

/**
 * What every panel of the PanelManager shares: its entry in the panel data, the panel it was
 * opened from and its lock.
 */
public abstract class BasePanel extends LinearLayout implements IPanel {
    protected final PanelManager manager;
    private final PanelInfo info;
    private IPanel rootPanel;
    private boolean locked;

    public BasePanel(PanelManager manager, PanelInfo info) {
        super(manager.getContext());
        this.manager = manager;
        this.info = info;
        this.locked = info.isLocked();
    }

    public PanelInfo getPanelInfo() {
        return info;
    }

    public boolean isLocked() {
        return locked;
    }

    protected void setPanelLocked(boolean locked) {
        this.locked = locked;
    }

    public List<String> getProductIds() {
        return info.getProductIds();
    }

    @Override public String getPanelName() { return info.getName(); }
    @Override public String getPanelType() { return info.getType(); }
    @Override public String getAction() { return info.getAction(); }
    @Override public String getActionGroup() { return info.getActionGroup(); }
    @Override public int getPriority() { return info.getPriority(); }
    @Override public IPanel getRootPanel() { return rootPanel; }
    @Override public void setRootPanel(IPanel rootPanel) { this.rootPanel = rootPanel; }

    @Override
    public void restoreOriginal() {
        // A panel without values of its own has nothing to restore
    }

    @Override
    public void unlockAll() {
        locked = false;
    }

    @Override
    public void unlockByProductId(String productId) {
        if (info.getProductIds().contains(productId)) {
            locked = false;
        }
    }
}
