package com.zentenia.service.base;

import com.zentenia.app_photoeditor.activities.ChooseProcessingFragment;
import com.zentenia.panels.ButtonPanel;
import com.zentenia.panels.PanelManager;
import com.zentenia.panels.okcancel.IOkCancelListener;

/**
 * What every service of the editor holds: the editor screen, its panels, the action and action
 * group of the panels it serves, and its priority. Its listeners are none until a service gives
 * its own.
 */
public abstract class BaseService implements IService {
    protected ChooseProcessingFragment chooseProcessing;
    protected PanelManager panelManager;
    private String action;
    private String actionGroup;
    private int priority;

    public void setChooseProcessing(ChooseProcessingFragment chooseProcessing) {
        this.chooseProcessing = chooseProcessing;
    }

    public void setPanelManager(PanelManager panelManager) {
        this.panelManager = panelManager;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getAction() {
        return action;
    }

    public void setActionGroup(String actionGroup) {
        this.actionGroup = actionGroup;
    }

    public String getActionGroup() {
        return actionGroup;
    }

    @Override public int getPriority() { return priority; }
    @Override public void setPriority(int priority) { this.priority = priority; }
    @Override public ButtonPanel.OnItemListener getOnItemListener() { return null; }
    @Override public ButtonPanel.OnLaunchPanelListener getOnLaunchPanelListener() { return null; }
    @Override public ButtonPanel.OnStateListener getOnStateListener() { return null; }
    @Override public IOkCancelListener getOkCancelListener() { return null; }
}
