/*
 * The setters an OK/Cancel panel offers: its listener and its lock.
 */
package com.zentenia.panels.okcancel;

public interface IOkCancel {
    void setListener(IOkCancelListener listener);
    void setLocked(boolean locked);
}
