package com.zentenia.core;

/**
 * A single result handed back to the caller, for example the path of a saved file.
 */
public interface ActionCallback<T> {
    void onAction(T value);
}
