package com.zentenia.panels;

import org.json.JSONException;

/**
 * A button panel whose content can be locked as a whole ("locked" and "productIds" in its data):
 * ChooseProcessingFragment asks to buy it before saving or sharing while it is locked.
 */
public class SliderPanel extends ButtonPanel {

    public SliderPanel(PanelManager manager, PanelInfo info) throws JSONException {
        super(manager, info);
    }
}
