package com.zentenia.panels;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * One panel of the panel data (assets/panels.json): what it is, which service serves it and what
 * it shows. Missing keys mean an empty action, priority 0, no fragment, unlocked and no items.
 */
public class PanelInfo {
    private final String name;
    private final String type;
    private final String view;
    private final String action;
    private final String actionGroup;
    private final String withFragment;
    private final int priority;
    private final boolean locked;
    private final ArrayList<String> productIds;
    private final JSONArray items;

    public PanelInfo(JSONObject data) throws JSONException {
        name = data.getString("name");
        type = data.getString("type");
        // The panel class when a type has more than one ("OKCancelBarsPanel", "LauncherPanel")
        view = data.optString("view", "");
        action = data.optString("action", "");
        actionGroup = data.optString("actionGroup", "");
        withFragment = data.optString("withFragment", null);
        priority = data.optInt("priority", 0);
        locked = data.optBoolean("locked", false);
        productIds = readProductIds(data);
        JSONArray list = data.optJSONArray("items");
        items = list != null ? list : new JSONArray();
    }

    /**
     * The products that unlock a panel or an item: its "productIds" list.
     */
    static ArrayList<String> readProductIds(JSONObject data) throws JSONException {
        ArrayList<String> productIds = new ArrayList<String>();
        JSONArray list = data.optJSONArray("productIds");
        if (list != null) {
            for (int i = 0; i < list.length(); i++) {
                productIds.add(list.getString(i));
            }
        }
        return productIds;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getView() {
        return view;
    }

    public String getAction() {
        return action;
    }

    public String getActionGroup() {
        return actionGroup;
    }

    public String getWithFragment() {
        return withFragment;
    }

    public int getPriority() {
        return priority;
    }

    public boolean isLocked() {
        return locked;
    }

    public ArrayList<String> getProductIds() {
        return productIds;
    }

    public JSONArray getItems() {
        return items;
    }
}
