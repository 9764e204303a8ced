package com.zentenia.panels.okcancel;

import com.zentenia.panels.PanelInfo;
import com.zentenia.panels.PanelManager;

/**
 * An OK/Cancel panel whose content can be locked as a whole ("locked" and "productIds" in its
 * data): ChooseProcessingFragment asks to buy it before saving or sharing while it is locked.
 */
public class SlidersBarsPanel extends OKCancelPanel {

    public SlidersBarsPanel(PanelManager manager, PanelInfo info) {
        super(manager, info);
    }
}
