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
}
