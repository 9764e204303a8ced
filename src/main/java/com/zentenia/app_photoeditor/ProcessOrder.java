package com.zentenia.app_photoeditor;

import com.zentenia.core.Filter;

import java.util.ArrayList;
import java.util.List;

/**
 * The sticker edits applied to a photo, in the order they were made. Each entry holds its sticker
 * filters and the turn and flips that follow them.
 */
public class ProcessOrder {

    public static class Entry {
        public List<Filter> filters = new ArrayList<Filter>();
        public int angle = 0;
        public boolean flipVertical = false;
        public boolean flipHorizontal = false;
    }

    public List<Entry> order = new ArrayList<Entry>();

    public int size() {
        return order.size();
    }
}
