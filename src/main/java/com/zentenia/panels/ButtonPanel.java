/*
 * Builds a horizontally scrolling row of LauncherItemView items from the panel info's JSON items
 * and routes their taps. An item naming a panel makes the PanelManager show that panel with this
 * one as root, then reports the launched panel's item names. Other taps go to the item listener,
 * whose answer decides whether the item is marked selected or offered as locked. The panel also
 * relays show and hide to a state listener and clears item locks when everything or a product is
 * unlocked.
 */
package com.zentenia.panels;

import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * A row of items. A tap on an item that names a panel opens that panel with this one as its root;
 * any other tap goes to the item listener, and a selected item is marked.
 */
public class ButtonPanel extends BasePanel {

    public interface OnItemListener {
        boolean onItemSelected(LauncherItemView item, String name, boolean locked);
        void onLockedItemSelected(String name, LauncherItemView item);
    }

    public interface OnStateListener {
        void onShow(List<LauncherItemView> items);
        void onHide();
    }

    public interface OnLaunchPanelListener {
        void onLaunchPanelSelected(LauncherItemView itemView, String name, List<String> items);
    }

    /**
     * Kept in JSON order, the same order as the row; setItemClicked and callOnClickItem search
     * this list.
     */
    private final List<LauncherItemView> items = new ArrayList<LauncherItemView>();
    private final HorizontalScrollView scrollView;
    private OnItemListener onItemListener;
    // The item listener is the grid's: a tap also brings the grid back on screen
    private boolean gridListener;
    private OnLaunchPanelListener onLaunchListener;
    private OnStateListener onStateListener;

    /**
     * Throws when an entry of the items array is not a JSON object.
     */
    public ButtonPanel(PanelManager manager, PanelInfo info) throws JSONException {
        super(manager, info);

        // The row sits inside the scroll view, so items wider than the panel scroll sideways.
        scrollView = new HorizontalScrollView(getContext());
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(HORIZONTAL);
        scrollView.addView(row);
        addView(scrollView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        JSONArray list = info.getItems();
        for (int i = 0; i < list.length(); i++) {
            final LauncherItemView item = new LauncherItemView(getContext(), list.getJSONObject(i));
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemClick(item);
                }
            });
            items.add(item);
            row.addView(item);
        }
    }

    protected void onItemClick(LauncherItemView item) {
        // Items that open a panel never reach the item listener.
        if (item.getPanelName() != null) {
            launchPanel(item);
            return;
        }
        // Without an item listener, a plain tap is ignored and no selection is marked.
        if (onItemListener == null) {
            return;
        }
        // For the grid's listener, the state listener gets onShow with the full item list before
        // the item listener sees the tap.
        if (gridListener && onStateListener != null) {
            onStateListener.onShow(items);
        }
        // An item the listener refuses and that is locked is offered as a locked item
        if (onItemListener.onItemSelected(item, item.getName(), item.locked)) {
            // Only an accepted tap moves the selection mark; a refused item that is not locked
            // changes nothing.
            setItemClicked(item.getName());
        } else if (item.locked) {
            onItemListener.onLockedItemSelected(item.getName(), item);
        }
    }

    protected void launchPanel(LauncherItemView item) {
        String name = item.getPanelName();
        manager.ShowPanel(name, this);
        if (onLaunchListener != null) {
            List<String> names = new ArrayList<String>();
            IPanel panel = manager.getPanel(name);
            // instanceof is false for a null or non-button panel, and then the listener gets an
            // empty name list.
            if (panel instanceof ButtonPanel) {
                for (LauncherItemView launched : ((ButtonPanel) panel).getItems()) {
                    names.add(launched.getName());
                }
            }
            onLaunchListener.onLaunchPanelSelected(item, name, names);
        }
    }

    public List<LauncherItemView> getItems() {
        return items;
    }

    /**
     * The grid flag is stored with the listener, so a later call replaces both.
     */
    public void setOnItemListener(OnItemListener listener, boolean grid) {
        onItemListener = listener;
        gridListener = grid;
    }

    public void setOnLaunchListener(OnLaunchPanelListener listener) {
        onLaunchListener = listener;
    }

    @Override
    public void setOnStateListener(OnStateListener listener) {
        onStateListener = listener;
    }

    /**
     * Marks the named item as the selected one, without telling the listener.
     */
    public void setItemClicked(String name) {
        for (LauncherItemView item : items) {
            // Every item is set, so at most the items with this name stay selected; a null name
            // deselects all, since equals(null) is false.
            item.setSelected(item.getName().equals(name));
        }
    }

    /**
     * Acts as a tap on the named item; an unknown name does nothing.
     */
    public void callOnClickItem(String name) {
        // With repeated names, only the first matching item is tapped.
        for (LauncherItemView item : items) {
            if (item.getName().equals(name)) {
                onItemClick(item);
                return;
            }
        }
    }

    public HorizontalScrollView getHorizontalScrollView() {
        return scrollView;
    }

    public View getRoot() {
        return this;
    }

    @Override
    public void onShow() {
        if (onStateListener != null) {
            onStateListener.onShow(items);
        }
    }

    @Override
    public void onHide() {
        if (onStateListener != null) {
            onStateListener.onHide();
        }
    }

    @Override
    public void restoreOriginal() {
        // Passing null clears the selection mark on every item.
        setItemClicked(null);
    }

    @Override
    public void unlockAll() {
        // Clears the panel's own lock and every item's lock together.
        super.unlockAll();
        for (LauncherItemView item : items) {
            item.locked = false;
        }
    }

    @Override
    public void unlockByProductId(String productId) {
        // The panel and each item check their own product ids, so some items can unlock while the
        // panel stays locked.
        super.unlockByProductId(productId);
        for (LauncherItemView item : items) {
            if (item.getProductIds().contains(productId)) {
                item.locked = false;
            }
        }
    }
}
