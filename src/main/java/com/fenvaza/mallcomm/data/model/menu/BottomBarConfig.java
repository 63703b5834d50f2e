/*
 * Holds the bottom bar's items and the server timestamp. parse builds it from JSON, and
 * createDefault supplies a fixed five-tab bar. prepare must run before the bar is shown: it
 * removes items whose screen is disabled and numbers the rest as tabs. Equality compares the
 * timestamp and items, so a changed reply can be told apart from the current bar.
 */
package com.fenvaza.mallcomm.data.model.menu;

import com.fenvaza.mallcomm.Helpers.JsonHelper;
import com.fenvaza.mallcomm.data.model.navigation.ApiPath;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The bottom bar: results of app_config/bottom_bar/get, {timestamp, items[MenuChild]}, one tab per
 * item in order.
 */
public class BottomBarConfig {
    private long timestamp;
    private final List<MenuChild> items = new ArrayList<>();

    /**
     * Null when there is no object or it has no "items" array.
     */
    public static BottomBarConfig parse(JSONObject json) {
        if (json == null) {
            return null;
        }
        // A missing "items" array makes the whole config null, while an empty array gives a bar
        // with no tabs.
        List<MenuChild> items = MenuChild.listFromJson(json, "items");
        if (items == null) {
            return null;
        }
        BottomBarConfig menu = new BottomBarConfig();
        menu.timestamp = JsonHelper.getLongValue(json, "timestamp");
        menu.items.addAll(items);
        return menu;
    }

    /**
     * Home, notifications, favourites, search and the more menu; timestamp 0, so the next fetch
     * asks for the server's bar.
     */
    public static BottomBarConfig createDefault() {
        BottomBarConfig menu = new BottomBarConfig();
        // These items have no tabIndex until prepare numbers them.
        menu.items.add(MenuChild.of(ApiPath.HOME));
        menu.items.add(MenuChild.of(ApiPath.NOTIFICATIONS));
        menu.items.add(MenuChild.of(ApiPath.FAVOURITES));
        menu.items.add(MenuChild.of(ApiPath.SEARCH));
        menu.items.add(MenuChild.of(ApiPath.MORE_MENU));
        return menu;
    }

    /**
     * Drops the tabs whose screen is unknown and numbers the rest by position.
     */
    public void prepare() {
        // Going from the end lets items be removed without skipping the one that slides into a
        // freed index.
        for (int i = items.size() - 1; i >= 0; i--) {
            // At this level a disabled item is dropped even if it has children, unlike the nested
            // rule in MenuChild.prepare.
            if (!items.get(i).definition.apiPath.isEnabled()) {
                items.remove(i);
            }
        }
        for (int i = 0; i < items.size(); i++) {
            // Numbering after the removals keeps tab indices contiguous: for example, [Home,
            // disabled, Search] becomes [Home, Search] with indices 0 and 1.
            items.get(i).tabIndex = i;
            items.get(i).prepare();
        }
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int size() {
        return items.size();
    }

    public MenuChild get(int index) {
        return items.get(index);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof BottomBarConfig)) return false;
        BottomBarConfig other = (BottomBarConfig) o;
        return timestamp == other.timestamp && items.equals(other.items);
    }

    @Override
    public int hashCode() {
        // The timestamp is left out, which still keeps hashCode consistent with equals, because
        // equal configs always have equal items.
        return items.hashCode();
    }
}
