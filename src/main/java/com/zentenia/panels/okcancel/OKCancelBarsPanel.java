package com.zentenia.panels.okcancel;

import android.widget.SeekBar;

import com.zentenia.panels.PanelInfo;
import com.zentenia.panels.PanelManager;
import com.zentenia.panels.bars.BarTypes;

/**
 * An OK/Cancel panel with an opacity bar and a colour bar. Every change of a bar is reported as
 * onChange(0, type, value), a change by the user also as onChangeFromUser.
 */
public class OKCancelBarsPanel extends OKCancelPanel {
    // The panel id the bars report: this panel has one group of bars
    private static final int PANEL_ID = 0;
    // BackgroundService turns 0 into an opacity of 0.4 and 60 into 1.0
    private static final int OPACITY_MAX = 60;
    private static final int OPACITY_DEFAULT = 60;
    // A hue in degrees
    private static final int COLOR_MAX = 360;
    private static final int COLOR_DEFAULT = 0;

    private final SeekBar opacityBar;
    private final SeekBar colorBar;

    public OKCancelBarsPanel(PanelManager manager, PanelInfo info) {
        super(manager, info);
        opacityBar = addBar(BarTypes.OPACITY, OPACITY_MAX, OPACITY_DEFAULT);
        colorBar = addBar(BarTypes.COLOR, COLOR_MAX, COLOR_DEFAULT);
    }

    private SeekBar addBar(final BarTypes type, int max, int value) {
        SeekBar bar = new SeekBar(getContext());
        bar.setMax(max);
        bar.setProgress(value);
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                IOkCancelListener listener = getListener();
                if (listener != null) {
                    listener.onChange(PANEL_ID, type, progress);
                    if (fromUser) {
                        listener.onChangeFromUser(PANEL_ID, type, progress);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        content.addView(bar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return bar;
    }

    public void hideColorBar() {
        colorBar.setVisibility(GONE);
    }

    public void setToDefaultValues() {
        opacityBar.setProgress(OPACITY_DEFAULT);
        colorBar.setProgress(COLOR_DEFAULT);
    }

    @Override
    public void restoreOriginal() {
        setToDefaultValues();
    }
}
