package com.zentenia.panels;

public interface IPanel {
    String getPanelName();
    String getPanelType();
    String getAction();
    String getActionGroup();
    int getPriority();
    IPanel getRootPanel();
    void setRootPanel(IPanel rootPanel);
    void restoreOriginal();
    void setOnStateListener(ButtonPanel.OnStateListener listener);

    // PanelManager tells a panel when it comes on screen and when it leaves
    void onShow();
    void onHide();

    void unlockAll();
    void unlockByProductId(String productId);
}
