/*
 * Callbacks from an OK/Cancel panel; OKCancelBarsPanel passes onChange arguments as panel id, bar
 * type and value.
 */
package com.zentenia.panels.okcancel;

public interface IOkCancelListener {
    void onShow();
    void onOK();
    void onCancel();
    void onLocked(boolean saveImages);
    void onRestore();
    void onStop(Object... args);
    void onChange(Object... args);
    void onChangeFromUser(Object... args);
}
