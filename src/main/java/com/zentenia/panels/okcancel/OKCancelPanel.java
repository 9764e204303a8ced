package com.zentenia.panels.okcancel;

import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.zentenia.panels.BasePanel;
import com.zentenia.panels.ButtonPanel;
import com.zentenia.panels.PanelInfo;
import com.zentenia.panels.PanelManager;

/**
 * Cancel and OK around the panel's content. OK on a locked panel asks the listener to unlock
 * (onLocked) instead of applying; OK otherwise applies, and both buttons stay disabled until
 * PanelManager.enableViews() after the pass it started.
 */
public class OKCancelPanel extends BasePanel implements IOkCancel {
    // The bars of the subclasses go here, between Cancel and OK
    protected final LinearLayout content;
    private final Button cancelButton;
    private final Button okButton;
    private IOkCancelListener listener;
    private ButtonPanel.OnStateListener onStateListener;

    public OKCancelPanel(PanelManager manager, PanelInfo info) {
        super(manager, info);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        cancelButton = new Button(getContext());
        cancelButton.setText(android.R.string.cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onCancel();
                }
            }
        });
        addView(cancelButton);

        content = new LinearLayout(getContext());
        content.setOrientation(VERTICAL);
        addView(content, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        okButton = new Button(getContext());
        okButton.setText(android.R.string.ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener == null) {
                    return;
                }
                if (isLocked()) {
                    listener.onLocked(true);
                } else {
                    cancelButton.setEnabled(false);
                    okButton.setEnabled(false);
                    listener.onOK();
                }
            }
        });
        addView(okButton);
    }

    protected IOkCancelListener getListener() {
        return listener;
    }

    @Override
    public void setListener(IOkCancelListener listener) {
        this.listener = listener;
    }

    @Override
    public void setLocked(boolean locked) {
        setPanelLocked(locked);
    }

    @Override
    public void setOnStateListener(ButtonPanel.OnStateListener listener) {
        onStateListener = listener;
    }

    @Override
    public void onShow() {
        if (listener != null) {
            listener.onShow();
        }
    }

    @Override
    public void onHide() {
        // The panel has no items to show: its service only hears that it left
        if (onStateListener != null) {
            onStateListener.onHide();
        }
    }
}
