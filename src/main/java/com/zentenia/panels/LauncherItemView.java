/*
 * Builds one panel item from its JSON entry: a vertical, centred, clickable layout with 12 dp of
 * padding that holds a white label. The fields keep what panels and services read back: the name,
 * the panel it opens, its products and a lock flag. The lock flag is a public field that other
 * code may change after construction, and GridPagerPanel reads it at the moment of a tap.
 */
package com.zentenia.panels;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * One item of a panel, shown by its label. Its name is what the services act on; "panel" names
 * the panel it opens instead.
 */
public class LauncherItemView extends LinearLayout {
    public boolean locked;
    private final String name;
    private final String panelName;
    private final List<String> productIds;

    public LauncherItemView(Context context, JSONObject data) throws JSONException {
        super(context);
        name = data.getString("name");
        // Null when the entry has no "panel" key, and HDRPanel then treats the item as an action.
        panelName = data.optString("panel", null);
        locked = data.optBoolean("locked", false);
        productIds = PanelInfo.readProductIds(data);

        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        int padding = Math.round(12 * context.getResources().getDisplayMetrics().density);
        setPadding(padding, padding, padding, padding);
        setClickable(true);

        TextView label = new TextView(context);
        // Falls back to the name when the entry has no "label".
        label.setText(data.optString("label", name));
        label.setTextColor(Color.WHITE);
        addView(label);
    }

    public String getName() {
        return name;
    }

    public String getPanelName() {
        return panelName;
    }

    public List<String> getProductIds() {
        return productIds;
    }
}
