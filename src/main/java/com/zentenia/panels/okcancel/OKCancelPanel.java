package com.zentenia.panels.okcancel;

import android.content.Context;
import android.widget.LinearLayout;

import com.zentenia.panels.ButtonPanel;
import com.zentenia.panels.IPanel;

public class OKCancelPanel extends LinearLayout implements IPanel, IOkCancel {
    private IPanel rootPanel;

    public OKCancelPanel(Context context) {
        super(context);
    }

    @Override public void setListener(IOkCancelListener listener) { }
    @Override public void setLocked(boolean locked) { }
    @Override public String getPanelName() { return ""; }
    @Override public String getPanelType() { return "ok_cancel_panel"; }
    @Override public String getAction() { return ""; }
    @Override public String getActionGroup() { return ""; }
    @Override public int getPriority() { return 0; }
    @Override public IPanel getRootPanel() { return rootPanel; }
    @Override public void setRootPanel(IPanel rootPanel) { this.rootPanel = rootPanel; }
    @Override public void restoreOriginal() { }
    @Override public void setOnStateListener(ButtonPanel.OnStateListener listener) { }
}
